package com.obdarel.wearable.smartband2.ble;

public interface BleCallback extends BleProtocol.BleCallback {

    public boolean isLogin();

    public boolean requestLogin();

    public void onDeviceConnected();

    public void onDeviceDisconnected();

    /**
     * called when the command channel can send a package
     */
    public void onCommandChannelIdle();

    /**
     * called when the sub data channel can send package
     */
    public void onCharChannelIdle();

    public void onError(String address, int errorAt);

    /**
     * called when the event channel is enabled
     */
    public void onNotificationEnabled();

    public void onCommandWriteSuccess();

    public void setCommandChannelBusy(String tag);

    public void onSendSuccess(float averageSpeed, long totalSend, long start);

    public void onDeviceFound();

    public void onRssiChange(int rssi);

    public void appendCommand(Runnable cmd, int event, int at);

    public void setBtOk();
    
    public void setHighSpeed();
}
