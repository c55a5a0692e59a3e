// Stand-in for the SMS Retriever API (play-services-auth-api-phone; needs the Play services APK): no SMS arrives unless SmsRetriever.setMessage was called.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) { this.context = context; }

    /** Starts listening; the set message, if any, is then broadcast as Play services would. */
    public Task<Void> startSmsRetriever() {
        if (SmsRetriever.message != null) {
            context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                    .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, SmsRetriever.message));
        }
        return Tasks.forResult(null);
    }
}
