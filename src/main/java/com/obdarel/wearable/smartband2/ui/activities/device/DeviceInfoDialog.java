/*
 * Builds a non-cancelable dialog with debug details about the paired device: name, watch type,
 * address, the curef data as printable text plus a hex dump, and firmware versions. When an update
 * is available, each component version is listed, and three of them are followed by an arrow and
 * the downloaded version. The single shared instance is dropped when OK is pressed.
 */
package com.obdarel.wearable.smartband2.ui.activities.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.VersionUtil;

/**
 * The Class DeviceInfoDialog.
 */
public class DeviceInfoDialog extends DialogFragment
{

    /**
     * Shared instance handed out by getInstance; it is set back to null only by the OK button.
     */
    private static DeviceInfoDialog instance = null;

    /**
     * Gets the single instance of DeviceInfoDialog.
     * 
     * @return single instance of DeviceInfoDialog
     */
    public static final DeviceInfoDialog getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInfoDialog();
        }

        return instance;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The dialog is not cancelable; nothing to do here.
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        WearableSettings s = WearableSettings.getInstance(getActivity());

        View layout = View.inflate(getActivity(), R.layout.dialog_device_info, null);
        TextView fwVersion = (TextView) layout.findViewById(R.id.device_info_sw_revision);

        if (s != null)
        {
            Context context = getActivity().getBaseContext();
            // Add Curef data
            String curef = WearableSettings.getInstance(context).getCurefData().trim();
            // Counts bytes already dumped so a line break can go in after each group of 16.
            int last = 0;
            String hex = "";
            String strCurefData = "curef:";
            byte[] bytes = curef.getBytes();

            // The dump runs only for two or more bytes, so an empty or one-byte curef leaves just
            // "curef:" followed by a newline.
            if (bytes != null && bytes.length > 1)
            {
                for (byte b : bytes)
                {
                    hex += String.format("%02X ", b);
                    // Java bytes are signed, so values 0x80 and up are negative and never pass;
                    // only 0x21 to 0x7F go into the text form, which drops spaces and control
                    // bytes. For the input "AB" the text becomes "curef:AB" and the hex becomes
                    // "41 42 ".
                    if (b <= 0x7F && b >= 0x21)
                    {
                        strCurefData += String.format("%c", b);
                    }

                    // With 20 bytes, a newline follows the 16th hex pair and the last four pairs
                    // sit on a second line.
                    if ((++last % 16) == 0)
                    {
                        hex += "\n";
                    }
                }
            }

            strCurefData += "\n" + hex;

            // Add BLE comm status
            String fw = Tracker.getName(context) + " [" + BleStateManager.getInstance().getCurrentWatchType() + "]\n";
            fw += Tracker.getAddress(context) + "\n";
            fw += strCurefData;
            fw += "\n";

            // Indices 0, 1 and 2 match the main code, rs1 and rs2 lines; " - > " marks a component
            // for which isNeedUpdate is true, " ! > " one for which it is false.
            if (VersionUtil.isUpdateAvailable())
            {
                fw += s.getMainCodeVersion() + (VersionUtil.isNeedUpdate(0) ? " - > " : " ! > ") + VersionUtil.getDownloadedVersion(getActivity(), 0) + "\n";
                fw += s.getUbootVersion() + "\n";
                fw += s.getBootloaderVersion() + "\n";
                fw += s.getCsrVersion() + "\n";
                fw += s.getRs0Version() + "\n";
                fw += s.getRs1Version() + (VersionUtil.isNeedUpdate(1) ? " - > " : " ! > ") + VersionUtil.getDownloadedVersion(getActivity(), 1) + "\n";
                fw += s.getRs2Version() + (VersionUtil.isNeedUpdate(2) ? " - > " : " ! > ") + VersionUtil.getDownloadedVersion(getActivity(), 2) + "\n";

                fwVersion.setText(fw);
            }
            else
            {
                fw += s.getRomVersionInfo();

                fwVersion.setText(fw);
            }
        }
        else
        {
            // Shown only when no settings object is available.
            fwVersion.setText(R.string.device_informtion_wait_read);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_informtion_title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the instance makes the next getInstance build a fresh dialog
                        // with current data.
                        instance = null;
                    }
                })
                .create();
    }
}
