/*
 * Offers four choices in a small popup that opens when the anchor view is clicked, and remembers
 * which one was picked. Clicking an item records its index, copies that item's text into
 * selectedText and dismisses the popup. Each dismissal then runs the callback given at
 * construction, which can read getSelectedText. show colours the chosen item and places the popup
 * relative to the bottom and end edges of the screen.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.FontHelper;

public class TimeTagPopupMenu implements View.OnClickListener, PopupWindow.OnDismissListener {

        private View item1, item2, item3, item4;
        private Context context;
        private View anchor;
        private PopupWindow popup;
        private Runnable dismissCallback;
        /**
         * Index 0 to 3 of the highlighted item. It is kept across showings so that show can colour
         * it.
         */
        private int selectedIndex = 0;
        /**
         * Null until an item is clicked or setSelectedIndex is called.
         */
        private String selectedText = null;

        public TimeTagPopupMenu(Context context, View anchor,
                        Runnable dismissCallback) {
            this.context = context;
            this.anchor = anchor;
            this.dismissCallback = dismissCallback;

            View view = LayoutInflater.from(context).inflate(
                            R.layout.dashboard_time_tag_pop_menu, null);

            FontHelper.applyFont( view, context , 3 );
            item1 = view.findViewById(R.id.menu_1);
            item2 = view.findViewById(R.id.menu_2);
            item3 = view.findViewById(R.id.menu_3);
            item4 = view.findViewById(R.id.menu_4);

            popup = new PopupWindow(view,
                            context.getResources().getDimensionPixelSize(
                                            R.dimen.dashboard_time_tag_popmenu_width),
                            context.getResources().getDimensionPixelSize(
                                            R.dimen.dashboard_time_tag_popmenu_height));
            popup.setBackgroundDrawable(new ColorDrawable());
            // Registers this object for both item clicks and dismissal, so onClick and onDismiss
            // below drive the selection and the callback.
            setItemClickListener(this);
            setDismissListener(this);
            // Replaces any click listener already on the anchor, so each anchor click opens the
            // popup.
            this.anchor.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            show(TimeTagPopupMenu.this.anchor);
                    }
            });
    }

    /**
     * Passing another listener replaces this object's onClick. Selection and automatic dismissal
     * then stop unless the caller handles them.
     */
    public void setItemClickListener(View.OnClickListener listener) {
            item1.setOnClickListener(listener);
            item2.setOnClickListener(listener);
            item3.setOnClickListener(listener);
            item4.setOnClickListener(listener);
    }

    public String getSelectedText() {
            return selectedText;
    }

    /**
     * In the same way, another dismiss listener replaces onDismiss and the callback no longer
     * runs.
     */
    public void setDismissListener(PopupWindow.OnDismissListener listener) {
            popup.setOnDismissListener(listener);
    }

    public void show(View anchor) {
            // On API 24 and above, each offset is the screen size minus a margin and the popup
            // size. For example, a 1080 px wide screen, a 20 px popmenu_x and a 300 px popup width
            // give an x offset of 760. The y offset also uses popmenu_x as its margin. Older
            // versions use popmenu_x and popmenu_y directly.
            if (Build.VERSION.SDK_INT>=24) {
                    popup.showAtLocation(anchor
                                    , Gravity.BOTTOM | Gravity.END
                                    , getScreenWidth(context)
                                            - context.getResources().getDimensionPixelSize(R.dimen.popmenu_x)
                                            - context.getResources()
                                                            .getDimensionPixelSize(
                                                                            R.dimen.dashboard_time_tag_popmenu_width)
                                    , getScreenHeight(context)
                                    - context.getResources().getDimensionPixelSize(
                                            R.dimen.popmenu_x)
                                    - context
                                                    .getResources()
                                                    .getDimensionPixelSize(
                                                                    R.dimen.dashboard_time_tag_popmenu_height));
            } else {
            popup.showAtLocation(anchor
                            , Gravity.BOTTOM | Gravity.END
                            , context.getResources().getDimensionPixelSize(
                                    R.dimen.popmenu_x)
                            , context.getResources().getDimensionPixelSize(
                                    R.dimen.popmenu_y));
            }

            // Each showing repaints all four items so that only the item at selectedIndex gets the
            // selected colour. An index outside 0 to 3 leaves all four unselected.
            int selected_color = context.getResources().getColor(
                    R.color.dashboard_time_tag_selected);
            int unselected_color = context.getResources().getColor(
                    R.color.dashboard_time_tag_unselected);

            item1.setBackgroundColor(selectedIndex == 0 ? selected_color
                            : unselected_color);
            item2.setBackgroundColor(selectedIndex == 1 ? selected_color
                            : unselected_color);
            item3.setBackgroundColor(selectedIndex == 2 ? selected_color
                            : unselected_color);
            item4.setBackgroundColor(selectedIndex == 3 ? selected_color
                            : unselected_color);
            // These flags are set after showAtLocation, so update() is called to apply them to the
            // popup already on screen.
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);
            popup.update();
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onClick(View view) {
            // An unknown view id keeps the old index, but the text is still refreshed and the
            // popup still dismissed.
            switch (view.getId()) {
            case R.id.menu_1:
                    selectedIndex = 0;
                    break;
            case R.id.menu_2:
                    selectedIndex = 1;
                    break;
            case R.id.menu_3:
                    selectedIndex = 2;
                    break;
            case R.id.menu_4:
                    selectedIndex = 3;
                    break;
            default:
                    break;
            }
            
            updateSelectedText();

            dismiss();
    }
    
   
    
    private void updateSelectedText() {
        // Each case reads the text view inside the matching item. An index outside 0 to 3 leaves
        // selectedText as it was.
        switch (selectedIndex) {
        case 0:
            selectedText = ((TextView) item1.findViewById(R.id.menu_1_text_view)).getText().toString();
            break;
        case 1:
            selectedText = ((TextView) item2.findViewById(R.id.menu_2_text_view)).getText().toString();
            break;
        case 2:
            selectedText = ((TextView) item3.findViewById(R.id.menu_3_text_view)).getText().toString();
            break;
        case 3:
            String _selectedText = ((TextView) item4.findViewById(R.id.menu_4_text_view)).getText().toString();
            selectedText = _selectedText ;
            break;
    }
}

    @Override
    public void onDismiss() {
            // Runs on any dismissal, whether from an item click or otherwise, so selectedText may
            // be unchanged when the callback runs.
            if (dismissCallback != null) {
                    dismissCallback.run();
            }
    }
    
    /**
     * Sets the highlight for the next show and copies that item's text, without opening or
     * dismissing the popup.
     */
    public void setSelectedIndex(int idx) {
        selectedIndex = idx ;
        updateSelectedText();
    }

}
