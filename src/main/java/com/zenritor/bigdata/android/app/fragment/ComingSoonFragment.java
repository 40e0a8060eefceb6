/*
 * Shows a fixed placeholder layout and holds no data or listeners of its own.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseFragment;

public class ComingSoonFragment extends BaseFragment {
    private View rootView;

    public ComingSoonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout is inflated once, and later calls return the same view, so it is not rebuilt
        // while this instance lives.
        if (this.rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            this.rootView = inflater.inflate(R.layout.fragment_coming_soon, container, false);
        }
        return this.rootView;
    }
}
