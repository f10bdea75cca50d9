/*
 * Fragment whose layout comes from one of two static tables, chosen by a class-wide flag and
 * indexed by the page number stored in its arguments.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.smartband2.R;

/**
 * Page whose layout is picked by the "page" argument. Both arrays cover the pager positions 0 to 2;
 * there is one tip layout, so every position shows it.
 */
public class TipPageFragment extends Fragment {

    private static final int[] primaryLayouts = {
            R.layout.activity_tip_1, R.layout.activity_tip_1, R.layout.activity_tip_1
    };

    private static final int[] secondaryLayouts = {
            R.layout.activity_tip_1, R.layout.activity_tip_1, R.layout.activity_tip_1
    };

    /**
     * Must be 0, 1 or 2; any other page number throws ArrayIndexOutOfBoundsException in
     * onCreateView.
     */
    private int pageIndex;

    /**
     * Static, so one call to setAlternateLayout affects every page inflated afterwards, but not
     * views that already exist.
     */
    private static boolean alternateLayout = true;

    public static TipPageFragment newInstance(int pageNumber) {
        final TipPageFragment fragment = new TipPageFragment();
        final Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance; a fragment created another way has null arguments
        // and fails here.
        pageIndex = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return alternateLayout
                ? inflater.inflate(primaryLayouts[pageIndex], container, false)
                : inflater.inflate(secondaryLayouts[pageIndex], container, false);
    }

    public static void setAlternateLayout(boolean iAlternateLayout) {
        alternateLayout = iAlternateLayout;
    }

}
