package com.quametro.util.plistparser;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an XML property list into Java objects: dict gives a PListDict, array a List, string and date
 * a String, integer a Long, real a Double, true/false a Boolean, data a byte[].
 */
public final class PListParser {

    private PListParser() {
    }

    /** The root value of the property list. */
    public static Object parse(String xml) throws PListException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.nextTag();
            if (event == XmlPullParser.START_TAG && "plist".equals(parser.getName())) {
                parser.nextTag();
            }
            return readValue(parser);
        } catch (XmlPullParserException | IOException | IllegalArgumentException e) {
            throw new PListException("Not a property list: " + e.getMessage(), e);
        }
    }

    /** Reads the element the parser stands on (a START_TAG) and leaves it on its END_TAG. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, PListException {
        parser.require(XmlPullParser.START_TAG, null, null);
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                PListDict dict = new PListDict();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (!"key".equals(parser.getName())) {
                        throw new PListException("Expected <key> in <dict>, found <" + parser.getName() + ">");
                    }
                    String key = parser.nextText();
                    parser.nextTag();
                    dict.put(key, readValue(parser));
                }
                return dict;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    list.add(readValue(parser));
                }
                return list;
            }
            case "string":
            case "date":
                return parser.nextText();
            case "integer":
                return Long.valueOf(parser.nextText().trim());
            case "real":
                return Double.valueOf(parser.nextText().trim());
            case "true":
            case "false":
                parser.nextTag();
                return "true".equals(tag);
            case "data":
                return Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
            default:
                throw new PListException("Unknown plist element <" + tag + ">");
        }
    }
}
