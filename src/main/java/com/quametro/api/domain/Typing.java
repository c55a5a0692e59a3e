/*
 * A typing entry in a Post response that pairs a chat id with a contacts string.
 */
package com.quametro.api.domain;

public class Typing {
    public String chatid;
    public String contacts;
}
