/*
 * Presents several AppPickerAdapter instances as one list, in the order they were added to it. The
 * total count is the sum of the child counts. getItem and getView map a flat position onto the
 * child that holds it by stepping through the children and subtracting each count.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter extends AppPickerAdapter {

    /**
     * Order of entries sets the order of rows; each addAdapter call appends one entry, and the
     * same adapter added twice shows up twice.
     */
    private List<AdapterEntry> adapters = new ArrayList<AdapterEntry>();

    public void addAdapter(AppPickerAdapter adapter) {
        adapters.add(new AdapterEntry(adapter));
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        for (AdapterEntry entry : adapters) {
            int count = entry.adapter.getCount();
            // Example with child counts 3 and 5: position 4 skips the first child (4 >= 3),
            // becomes 1, and returns item 1 of the second child; any position at or past the total
            // of 8 leaves null.
            if (position < count) {

                item = entry.adapter.getItem(position);
                break;
            }
            position -= count;
        }
        return item;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (AdapterEntry entry : adapters) {
            count += entry.adapter.getCount();
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        for (AdapterEntry entry : adapters) {
            int count = entry.adapter.getCount();
            if (position < count) {

                view = entry.adapter.getView(position, convertView, parent);
                break;
            }
            position -= count;
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {

        // Every child is told first, then this adapter's own observers.
        for (AdapterEntry entry : adapters) {
            entry.adapter.notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is only the flat position, so it moves when an earlier child's count changes.
        return position;
    }

    class AdapterEntry {
        AppPickerAdapter adapter;

        AdapterEntry(AppPickerAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
