/*
 * Inflates the fragment_ads_third layout and returns it with no further setup.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quametro.R;

public class AdsThirdFragment extends Fragment {

    /**
     * Builds the fragment with its EXTRA_MESSAGE argument. Without these arguments, the
     * getArguments() call in onCreateView would fail.
     */
    public static AdsThirdFragment newInstance(String message) {
        AdsThirdFragment fragment = new AdsThirdFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String message = getArguments().getString("EXTRA_MESSAGE");
        View v = inflater.inflate(R.layout.fragment_ads_third, container, false);

        return v;
    }

}
