// Stand-in for the SMS Retriever API (play-services-auth-api-phone; needs the Play services APK): no SMS arrives unless SmsRetriever.setMessage was called.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    static String message;

    private SmsRetriever() { }

    /** The one switch (for a test or a run): the SMS the retriever delivers once started; null = none arrives. */
    public static void setMessage(String sms) { message = sms; }

    public static SmsRetrieverClient getClient(Context context) { return new SmsRetrieverClient(context); }
}
