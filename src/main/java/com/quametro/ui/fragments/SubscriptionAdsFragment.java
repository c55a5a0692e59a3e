/*
 * Shows one page of a subscription advertisement: an icon picked by index, plus help and detail
 * text. newInstance stores the index both in a field and in the arguments bundle. onCreateView
 * reads it back from the arguments, so the value survives the fragment being recreated. strHelp
 * and strDetail can be set at any time; updateUI copies them into the views once they exist.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quametro.R;
import com.quametro.util.ButtonAwesome;

public class SubscriptionAdsFragment extends Fragment {

    public int index = 0;

    public TextView txtHelp;
    public TextView txtDetail;

    public String strHelp;
    public String strDetail;

    public static SubscriptionAdsFragment newInstance(final int index) {
        final SubscriptionAdsFragment mSubscriptionAdsFragment = new SubscriptionAdsFragment();
        mSubscriptionAdsFragment.index = index;
        final Bundle args = new Bundle();
        args.putInt("index", index);
        mSubscriptionAdsFragment.setArguments(args);
        return mSubscriptionAdsFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The stored argument wins; the field serves only as the default.
            index = getArguments().getInt("index", index);
        }
        final View view = inflater.inflate(R.layout.fragment_ads_subscription, container, false);
        // The cast to ButtonAwesome requires the layout's imgHelp view to be of that type.
        final Button imageHelp = (ButtonAwesome) view.findViewById(R.id.imgHelp);
        txtHelp = (TextView) view.findViewById(R.id.txtHelp);
        txtDetail = (TextView) view.findViewById(R.id.txtDetail);

        // Shows any text that was set before the views existed.
        updateUI();

        // 0 shows an image background with no text, 1 a heart, 2 a star, and any other index,
        // negatives included, a rotate-left glyph, each in its own color.
        if (index == 0) {
            imageHelp.setText("");
            imageHelp.setBackground(getResources().getDrawable(R.drawable.model));
        } else if (index == 1) {
            imageHelp.setText(getString(R.string.fa_heart));
            imageHelp.setTextColor(getResources().getColor(R.color.card_like));
        } else if (index == 2) {
            imageHelp.setText(getString(R.string.fa_star));
            imageHelp.setTextColor(getResources().getColor(R.color.card_superlike));
        } else {
            imageHelp.setText(getString(R.string.fa_rotate_left));
            imageHelp.setTextColor(getResources().getColor(R.color.card_reload));
        }

        return view;
    }

    public void updateUI() {

        // Calls made before the views exist change nothing, and onCreateView applies the strings
        // later; null or empty text clears the view.
        if (txtHelp != null) {
            if (!TextUtils.isEmpty(strHelp)) {
                txtHelp.setText(strHelp);
            } else {
                txtHelp.setText("");
            }
        }
        if (txtDetail != null) {
            if (!TextUtils.isEmpty(strDetail)) {
                txtDetail.setText(strDetail);
            } else {
                txtDetail.setText("");
            }
        }
    }
}
