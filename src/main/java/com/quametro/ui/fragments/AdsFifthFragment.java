/*
 * Displays the fragment_ads_fifth layout as a static page with no behaviour of its own.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quametro.R;

public class AdsFifthFragment extends Fragment {

    /**
     * Create it through this factory: onCreateView reads the EXTRA_MESSAGE argument, so a fragment
     * with no arguments set would fail there.
     */
    public static AdsFifthFragment newInstance(String message) {
        AdsFifthFragment fragment = new AdsFifthFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String message = getArguments().getString("EXTRA_MESSAGE");
        View v = inflater.inflate(R.layout.fragment_ads_fifth, container, false);

        return v;
    }

}
