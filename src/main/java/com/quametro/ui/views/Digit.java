/*
 * Dial-pad key whose click optionally plays the DTMF tone for the first character of its label,
 * then writes that character into the attached AddressText. Without an address widget, a click
 * only plays the tone.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A key of the dial pad: a click types its character (the first of its label) at the cursor of
 * the AddressText and, when DTMF is on, plays the key's tone.
 */
public class Digit extends AppCompatButton implements AddressAware, View.OnClickListener {

    /**
     * KEYS and TONES are parallel arrays, so a key's position in KEYS picks its tone; for example,
     * '#' at index 11 gives TONE_DTMF_P. Keys not in KEYS play nothing.
     */
    private static final String KEYS = "0123456789*#";
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
            ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8,
            ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P};

    private AddressText mAddress;
    private boolean mPlayDtmf;

    public Digit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setPlayDtmf(boolean playDtmf) {
        mPlayDtmf = playDtmf;
    }

    @Override
    public void setAddressWidget(AddressText address) {
        mAddress = address;
    }

    @Override
    public void onClick(View v) {
        if (getText().length() == 0) {
            return;
        }
        char key = getText().charAt(0);
        if (mPlayDtmf && KEYS.indexOf(key) >= 0) {
            // Each click creates its own generator at volume 80 of 100 and releases it 200 ms
            // later, after the 150 ms tone has ended.
            final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            tone.startTone(TONES[KEYS.indexOf(key)], 150);
            postDelayed(tone::release, 200);
        }
        if (mAddress != null) {
            // A selection index of -1 (no cursor) becomes 0, and min/max put a backwards selection
            // in order. The key therefore replaces any selected text or is inserted at the cursor.
            int start = Math.max(mAddress.getSelectionStart(), 0);
            int end = Math.max(mAddress.getSelectionEnd(), 0);
            mAddress.getEditableText().replace(Math.min(start, end), Math.max(start, end), String.valueOf(key));
        }
    }
}
