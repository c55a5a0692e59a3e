/*
 * Static helpers that derive identifiers from account strings and phone numbers. They produce the
 * part before an '@', a '+'-prefixed number, an international number built from the shared User's
 * dialing data, and a fixed-width packed code.
 */
package com.quametro.api;

import com.quametro.util.PhoneNumberIsoUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ApiUtils {

    /**
     * Case-insensitive e-mail address pattern.
     */
    private static final Pattern REGEX_VALID_LOCALPART = Pattern.compile(
            "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
            Pattern.CASE_INSENSITIVE);

    public static String getUserId(String from) {
        int index = from.indexOf("@");
        if (index < 0)
            return from;
        return from.substring(0, index);
    }
    /**
     * split drops trailing empty strings, so only input made entirely of '@' characters gives an
     * empty array and a null result; otherwise "123+45@host" becomes "+12345".
     */
    public static String makePhoneNo(String from) {
        String[] splitFrom = from.split("@");
        if(splitFrom.length<1){
            return null;
        }
        String myPhone = splitFrom[0];
        myPhone = "+"+myPhone.replace("+","");
        return myPhone;
    }

    public static String normalizePhone(final String phone) {
        StringBuilder sb = new StringBuilder();
        // Only a '+' that comes before every digit is kept; the first '+' seen, whether kept or
        // not, blocks any later one.
        boolean noPlusYet = true;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
            else if (noPlusYet && c == '+') {
                if (sb.length() == 0) {
                    sb.append(c);
                }
                noPlusYet = false;
            }
        }
        String normalizedPhone = sb.toString();
        // Numbers without a leading '+' are treated as national. With ndd "0", idd "44" and a
        // 12-digit stored phone, "07700 900123" becomes "+447700900123", which is kept because it
        // matches the length of "+" plus the stored phone. Any other length gives null, and when
        // no ndd is found the digits come back as they are.
        if (normalizedPhone.length() > 0 && normalizedPhone.charAt(0) != '+') {
            String userUniqueIdString = String.format("+%s", User.get().getPhone());
            String ndd = PhoneNumberIsoUtils.getNdd(User.get().getCCode());
            if (ndd != null) {
                if (normalizedPhone.startsWith(ndd)) {
                    normalizedPhone = normalizedPhone.substring(ndd.length());
                }
                normalizedPhone = String.format("+%s%s", User.get().getIdd(), normalizedPhone);
                if (normalizedPhone.length() != userUniqueIdString.length()) {
                    normalizedPhone = null;
                }
            }
        }

        return normalizedPhone;
    }

    /**
     * Produces one prefix character and 13 lowercase hex digits. The prefix is '8' when a '+'
     * precedes the first digit, otherwise the count of leading zeros that parsing as a long would
     * lose; "+15551234567" gives "8000039eed0207".
     */
    public static String packPhone(String phoneNumber) {
        if (phoneNumber == null) {
            throw new IllegalArgumentException("phoneNumber is null");
        }
        StringBuilder sb = new StringBuilder();

        boolean plus = false;
        for (char c : phoneNumber.toCharArray()) {
            if (c == '+') {
                sb.append('8');
                plus = true;
                break;
            }
            if (Character.isDigit(c)) {
                break;
            }
        }
        int i = plus ? 1 : 0;
        // Every character before the '+' is a non-digit, so dropping the first character never
        // loses a digit.
        phoneNumber = phoneNumber.substring(i);

        // Keep digits only
        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

        if (phoneNumber.length() == 0) {
            return "";
        }

        if (sb.length() == 0) {
            int leadingZeros = 0;
            for (char c : phoneNumber.toCharArray()) {
                if (c == '0') {
                    leadingZeros++;
                }
                else {
                    break;
                }
            }
            sb.append(String.valueOf(leadingZeros));
        }

        try {
            long phoneAsLong = Long.parseLong(phoneNumber, 10);
            sb.append(String.format("%013x", phoneAsLong));

            // Values of 16^13 or more need extra hex digits, and ten or more leading zeros give a
            // two-character prefix; both fail this check. Digit strings too long for a long fail
            // earlier in parseLong.
            if (sb.length() == 14) // One prefix character plus 13 hex digits
            {
                return sb.toString();
            }
        }
        catch (NumberFormatException nfe) {
        }

        return "";
    }

    /**
     * Copies each element unchanged, in the collection's iteration order.
     */
    public static String[] packPhones(Collection<String> phones) {
        String[] result = new String[phones.size()];
        int i = 0;
        for (String phone : phones) {
            result[i++] = phone;
        }
        return result;
    }

}
