/*
 * Builds a full-width popup that holds a three-column grid of share targets, each a label and icon
 * taken from parallel lists. The grid sits at the bottom of a full-size layout over a translucent
 * dark background. Clicks go to the listener passed in, and updateItems swaps in a new adapter
 * when the lists change.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obdarel.wearable.smartband2.ui.view.PopupListAdapter;
import com.obdarel.wearable.smartband2.util.NoOpItemClickListener;

import java.util.List;

public class SharePopupWindow extends PopupWindow{
    
    private Context context;
    private GridView gridView;
    private List<String> labels;
    private List<Drawable> icons;
    private PopupListAdapter gridAdapter;
    private boolean useOverlay = false;

    
    public SharePopupWindow(Context context,List<String> labels,List<Drawable> icons,NoOpItemClickListener listener,int showCount,DisplayMetrics displayMetrics){
        super(context);
        this.context = context;
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.labels = labels;
        this.icons = icons;

        gridAdapter = new PopupListAdapter(context, labels, icons);

        gridView = new GridView(context);
        gridView.setNumColumns(3);
        // These padding values are raw pixels, unlike the vertical spacing below.
        gridView.setPadding(8, 40, 8, 40);
        gridView.setHorizontalSpacing(10);
        // 26 dp converted to pixels by adding 0.5 and truncating: density 2.0 gives 52.5, which
        // becomes 52, and density 1.5 gives 39.5, which becomes 39.
        int io = (int)(26 * displayMetrics.density + 0.5f);
        gridView.setVerticalSpacing(io);
        gridView.setBackgroundColor(Color.WHITE);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(listener);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pins the grid to the bottom of the full-size wrapper, so only the grid's own height
        // holds items.
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gridView.setLayoutParams(relativeLayoutParams);
        layout.addView(gridView);
        this.setContentView(layout);
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // Releases before KitKat always qualify. Within KitKat the release string is compared
        // lexicographically, so "4.4" and "4.4.2" are ≤ "4.4.2" and "4.4.4" is not.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
                        && Build.VERSION.RELEASE.compareTo("4.4.2") <= 0)) {
            this.setFocusable(true);
        }
   
        // 0xb0000000 is black with alpha 0xb0, which is 176 of 255.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));  
    }

    public void  setUseOverlay(boolean useOverlay){
        this.useOverlay = useOverlay;
    }

    public void updateItems(List<String> labels,List<Drawable> icons){
        gridAdapter = new PopupListAdapter(context, labels, icons);
        // These fill-parent params replace the bottom-aligned ones set in the constructor and
        // carry no ALIGN_PARENT_BOTTOM rule.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(relativeLayoutParams);
        gridView.setAdapter(gridAdapter);
    }

}
