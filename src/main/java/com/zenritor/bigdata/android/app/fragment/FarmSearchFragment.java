/*
 * Entry screen for farm search: the typed keyword goes to FarmSearchActivity when the search icon
 * is tapped, and the nav icon toggles the host's side menu. The host must be IndexActivity, kept
 * from onAttach and used for the side menu, the input method service and starting the result
 * screen. The layout is inflated once, but its views are looked up and listeners rebound on every
 * onCreateView call.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmSearchActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

/**
 * FarmSearchFragment
 * 养殖场搜索页面
 */
public class FarmSearchFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;                          // fragment全局view
    private IndexActivity indexActivity;
    private TextView titleText;
    private ImageView searchButton;
    private EditText searchInput;
    private ImageView navButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not IndexActivity.
        indexActivity = (IndexActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_farm_search, container, false);
        }
        titleText = (TextView) rootView.findViewById(R.id.tv_fragment_home_bar_title);
        titleText.setText("养殖场搜索");
        loadUser();
        searchButton = (ImageView) rootView.findViewById(R.id.iv_farm_search_button);
        searchButton.setOnClickListener(this);
        searchInput = (EditText) rootView.findViewById(R.id.et_farm_search_input);
        navButton = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_nav);
        navButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_fragment_home_bar_nav:
                indexActivity.getSideMenu().toggle();
                break;
            case R.id.iv_farm_search_button:
                // The keyboard is hidden before the result screen opens. The typed text, which may
                // be empty, is passed under the input extra.
                InputMethodManager imm = (InputMethodManager) indexActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                Intent intent = new Intent(indexActivity, FarmSearchActivity.class);
                intent.putExtra("input",searchInput.getText().toString());
                indexActivity.startActivity(intent);
                break;
        }
    }
}
