/*
 * Carries the id of a message to delete: the nested Provider copies the id attribute from a parsed
 * remove element, and toXML writes it back as a self-closing element in the message-delete
 * namespace.
 */
package com.quametro.jabber;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Stanza ExtensionElement remove used by message delete
 */
public class RemoveExtension implements ExtensionElement {

    public String id;

    public static class Provider extends EmbeddedExtensionProvider<RemoveExtension> {
        @Override
        public RemoveExtension createReturnExtension(
                String currentElement,
                String currentNamespace,
                Map<String, String> attributeMap,
                List<? extends ExtensionElement> content) {

            final RemoveExtension removeExtension = new RemoveExtension();

            // Other attributes and child content are dropped; an absent id leaves the field null.
            removeExtension.id = attributeMap.get("id");

            return removeExtension;
        }
    }

    @Override
    public String getElementName() {
        return "remove";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:message-delete:0";
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // Unlike the optional attributes in ReferenceExtension, id is written through attribute,
        // not optAttribute.
        buf.attribute("id",id);
        buf.closeEmptyElement();
        return buf;
    }
}
