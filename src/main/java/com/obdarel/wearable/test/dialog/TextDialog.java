package com.obdarel.wearable.test.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a long text (a dump of the test screen) in a scrolling, selectable dialog with an OK
 * button. The text is kept in the arguments, so the dialog survives being recreated.
 */
public class TextDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public TextDialog setMessage(String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() == null ? null : getArguments().getString(ARG_MESSAGE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(getActivity());
        text.setText(message);
        text.setTextIsSelectable(true);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return new AlertDialog.Builder(getActivity())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
