package com.quametro.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

import com.quametro.R;
import com.quametro.ui.FeedbackActivity;

/**
 * Asks the user to rate the app when the server says so. A rating of at least minStoreRating opens
 * the app's store page; a lower one opens FeedbackActivity with it (extra "rating"). Once the user
 * has rated ("rateclicked" in the "<package>.appirater" preferences) nothing is asked again.
 */
public final class Appirater {

    private Appirater() {
    }

    /** Shows the rating dialog unless the user already rated. minStoreRating is 1 to 5. */
    public static void appLaunched(final Context context, final int minStoreRating) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("rateclicked", false)) {
            return;
        }
        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        new AlertDialog.Builder(context)
                .setTitle(R.string.string_rate_app)
                .setMessage(R.string.string_rate_app_message)
                .setView(ratingBar)
                .setPositiveButton(R.string.string_ok, (dialog, which) -> {
                    int rating = Math.round(ratingBar.getRating());
                    if (rating == 0) {
                        return;
                    }
                    if (rating >= minStoreRating) {
                        prefs.edit().putBoolean("rateclicked", true).apply();
                        openStore(context);
                    } else {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("rating", rating);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.string_cancel, null)
                .show();
    }

    private static void openStore(Context context) {
        String pkg = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
