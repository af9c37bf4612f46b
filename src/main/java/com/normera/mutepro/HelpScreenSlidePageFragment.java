/*
 * Shows a single help tour page as a plain TextView holding one entry of the helpTourPages string
 * array. The page index travels from create() through the fragment arguments to onCreate(), and
 * onCreateView() uses it to pick the entry.
 */
package com.normera.mutepro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of the help tour: the page's text from R.array.helpTourPages.
 */
public class HelpScreenSlidePageFragment extends Fragment {

    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    /**
     * Builds a page whose index is kept in the arguments Bundle, which the framework restores when
     * the fragment is recreated.
     */
    public static HelpScreenSlidePageFragment create(int pageNumber) {
        HelpScreenSlidePageFragment fragment = new HelpScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is set only when the fragment came from create().
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView pageText = new TextView(inflater.getContext());
        // mPageNumber must lie between 0 and the array length minus 1, or the lookup throws.
        pageText.setText(getResources().getStringArray(R.array.helpTourPages)[mPageNumber]);
        pageText.setTextSize(20);
        pageText.setPadding(32, 32, 32, 32);
        return pageText;
    }
}
