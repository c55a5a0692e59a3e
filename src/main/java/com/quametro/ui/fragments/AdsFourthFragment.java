/*
 * Presents the fragment_ads_fourth layout unchanged, with no logic beyond inflating it.
 */
package com.quametro.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quametro.R;

public class AdsFourthFragment extends Fragment {

    /**
     * This factory is the expected constructor path, because onCreateView calls getArguments() and
     * needs the EXTRA_MESSAGE bundle set here.
     */
    public static AdsFourthFragment newInstance(String message) {
        AdsFourthFragment fragment = new AdsFourthFragment();
        Bundle args = new Bundle(1);
        args.putString("EXTRA_MESSAGE", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String message = getArguments().getString("EXTRA_MESSAGE");
        View v = inflater.inflate(R.layout.fragment_ads_fourth, container, false);

        return v;
    }

}
