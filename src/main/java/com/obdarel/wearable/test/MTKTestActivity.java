/*
 * Lets a tester pick any CommandProtocol.Command from a spinner, send typed text to it as bytes,
 * and watch the data that comes back. updateSelection keeps the activity registered as
 * DataListener with the selected command, moving the registration when the selection changes. It
 * also shows the command's texts, group and code. testClick sends the edit text through
 * CommandManager, onData shows each reply on the UI thread, and onDestroy drops the registration.
 */
package com.obdarel.wearable.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MTKTestActivity extends Activity implements CommandProtocol.DataListener {
    private Spinner senderSpinner;
    /**
     * The command currently shown and listened to; it stays null until updateSelection finds a
     * matching name.
     */
    private CommandProtocol.Command selectedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtk_test_activity);

        senderSpinner = (Spinner) findViewById(R.id.spinner_sender_receiver);
        List<String> supportedDataList = new ArrayList<String>();
        // Spinner entries are the enum constant names in declaration order, so updateSelection
        // maps a selection back to its command by name.
        for (CommandProtocol.Command command : CommandProtocol.Command.values()) {
            supportedDataList.add(command.name());
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_text_view, supportedDataList);
        senderSpinner.setAdapter(typeAdapter);
        senderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        senderSpinner.setSelection(0);
        // Called directly so that selectedType is set as soon as onCreate returns; the listener
        // also fires for the same item after layout, and the isRegistered check stops that second
        // call from registering twice.
        updateSelection();
    }

    private void updateSelection() {
        String selectedStr = (String) senderSpinner.getSelectedItem();
        for (CommandProtocol.Command command : CommandProtocol.Command.values()) {
            if (command.name().equals(selectedStr)) {
                // Only a different previous command is unregistered, so reselecting the same
                // command keeps its registration.
                if (selectedType != null && !command.equals(selectedType)) {
                    selectedType.unregisterCallback(this);
                }
                this.selectedType = command;
                // The label's second line shows group and code in hex: for example, group 2 and
                // code 26 give "0x2,0x1a".
                if(!selectedType.isRegistered(this))
                    selectedType.registerCallbackList(this);
                ((TextView) findViewById(R.id.text_view_sender_receiver)).setText(selectedType
                        .primaryText
                        + " " + selectedType.extraText + "\n" + "0x" + Integer.toHexString(selectedType.group) + ",0x" + Integer.toHexString(selectedType.code));
                // Prefills the edit box with the command's data, decoded with the platform
                // charset; without data, the previous text stays.
                if (selectedType.data != null) {
                    ((EditText)findViewById(R.id.edit_text_test)).setText(new String(selectedType.data));
                }
                break;
            }
        }
    }

    public void testClick(View view) {
        // Makes sure the activity is listening before the send, so that the reply is shown.
        if(!selectedType.isRegistered(this))
            selectedType.registerCallbackList(this);
        String str = ((EditText) findViewById(R.id.edit_text_test)).getText().toString();
        // String.getBytes encodes with the platform default charset.
        CommandManager.getInstance().sendCommand(selectedType, str.getBytes());
    }

    @Override
    public void onDestroy() {
        // selectedType stays null only if no spinner entry matched a command name.
        if(selectedType!=null)
            selectedType.unregisterCallback(this);
        super.onDestroy();
    }

    @Override
    public boolean onData(long timestamp, int dataType, final byte[] buf) {
        if (buf != null) {
            // The view update is posted with runOnUiThread so it runs on the UI thread whichever
            // thread delivers the data; buf is final so the Runnable can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.text_view_test)).setText("buf.length = " + buf.length
                            + ",update time:" + System.currentTimeMillis() + "\nHEX:\n" + StringUtil.toHexString(buf, buf.length)
                            + "\nString:\n" + new String(buf));
                }
            });
        }else{
            // A null buffer is shown as length 0.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.text_view_test)).setText("buf.length = 0"
                            + ",update time:" + System.currentTimeMillis());
                }
            });
        }
        return false;
    }
}
