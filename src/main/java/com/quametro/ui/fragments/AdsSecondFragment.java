/*
 * Shows the fragment_ads_second layout as a plain static screen with no logic attached.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quametro.R;

public class AdsSecondFragment extends Fragment {

    /**
     * Puts the message into a one-entry argument bundle. onCreateView reads that bundle, so
     * instances must come from this method.
     */
    public static AdsSecondFragment newInstance(String message) {
        AdsSecondFragment fragment = new AdsSecondFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String message = getArguments().getString("EXTRA_MESSAGE");
        View v = inflater.inflate(R.layout.fragment_ads_second, container, false);

        return v;
    }

}
