/*
 * Shows dialog_progress as a title-less dialog on a transparent window background, so only the
 * layout's own content is visible; the title feature is requested before setContentView, as
 * Android requires.
 */
package com.quametro.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.quametro.R;

public class DialogProgress extends Dialog {
    public DialogProgress(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
