/*
 * Holds one address-book contact for syncing and orders contacts by a sort key derived from the
 * second part of the name.
 */
package com.quametro.api;

import com.quametro.util.StringUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SyncableContact implements Comparable<SyncableContact> {
    public int contactId;
    public String name;
    public String lastName;
    public String sortName;
    public List<String> phones;
    public List<String> emails;
    public List<String> deletePhones;
    public List<Integer> types;

    /**
     * Leaves every field null; NAME treats a null sortName as "", so such contacts sort ahead of
     * named ones.
     */
    public SyncableContact(){
    }

    public SyncableContact(int contactId, String name, List<String> phones, List<Integer> types) {
        this.contactId = contactId;
        this.name = name;
        this.lastName = "";
        this.sortName = "";
        if (StringUtils.isNotEmpty(name)) {
            // lastName is element 1 of getSplitNames, upper-cased and trimmed. sortName keeps only
            // ASCII letters and digits, so "O'NEIL-SMITH" sorts as "ONEILSMITH" and "MÜLLER" as
            // "MLLER". A null or empty name leaves both as "".
            this.lastName = StringUtils.getSplitNames(name)[1].toUpperCase(Locale.ROOT).trim();
            this.sortName = lastName.replaceAll("[^a-zA-Z0-9]", "");
        }
        this.phones = phones;
        this.types = types;
    }

    public SyncableContact(int contactId, String name, List<String> phones, List<Integer> types, List<String> emails) {
        this.contactId = contactId;
        this.name = name;
        this.lastName = "";
        this.sortName = "";
        if (StringUtils.isNotEmpty(name)) {
            // Same derivation as in the four-argument constructor.
            this.lastName = StringUtils.getSplitNames(name)[1].toUpperCase(Locale.ROOT).trim();
            this.sortName = lastName.replaceAll("[^a-zA-Z0-9]", "");
        }
        this.phones = phones;
        this.types = types;
        this.emails = emails;
    }


    @Override
    public int compareTo(SyncableContact another) {
        return Comparators.NAME.compare(this, another);
    }
    public static class Comparators {
        /**
         * Contacts with equal sortName compare as 0, so a sorted set using this order keeps only
         * one of them.
         */
        public static Comparator<SyncableContact> NAME = (o1, o2) -> {
            // Sort alphabetically, ignoring case
            String sortName1 = o1.sortName != null ? o1.sortName : "";
            String sortName2 = o2.sortName != null ? o2.sortName : "";
            return sortName1.toLowerCase(Locale.ROOT).compareTo(sortName2.toLowerCase(Locale.ROOT));
        };
    }
}
