/*
 * Maps a reference extension element to four string attributes and back: the nested Provider fills
 * them from a parsed element's attribute map, and toXML writes them as a self-closing element.
 */
package com.quametro.jabber;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Stanza ExtensionElement reference. XEP-0372.
 */
public class ReferenceExtension implements ExtensionElement {

    public String begin;
    public String end;
    public String type;
    public String uri;

    /**
     * Child content passed to the provider is ignored; only attributes are kept.
     */
    public static class Provider extends EmbeddedExtensionProvider<ReferenceExtension> {
        @Override
        public ReferenceExtension createReturnExtension(
                String currentElement,
                String currentNamespace,
                Map<String, String> attributeMap,
                List<? extends ExtensionElement> content) {

            final ReferenceExtension extension = new ReferenceExtension();

            // A missing attribute leaves its field null; begin and end stay strings, with no
            // numeric check.
            extension.begin = attributeMap.get("begin");
            extension.end = attributeMap.get("end");
            extension.type = attributeMap.get("type");
            extension.uri = attributeMap.get("uri");

            return extension;
        }
    }

    @Override
    public String getElementName() {
        return "reference";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:reference:0";
    }

    @Override
    public CharSequence toXML(XmlEnvironment xmlEnvironment) {
        XmlStringBuilder buf = new XmlStringBuilder(this);
        // optAttribute skips null fields, so only the attributes that were set, or parsed, are
        // written.
        buf.optAttribute("begin", begin);
        buf.optAttribute("end", end);
        buf.optAttribute("type", type);
        buf.optAttribute("uri", uri);
        buf.closeEmptyElement();
        return buf;
    }
}
