package com.obdarel.wearable.smartband2.cloud.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;

/**
 * BLE设备的信息
 */
public final class CloudUserDevice implements Parcelable, CloudProviderContract.ReservedTableTwo {
    /**
     * This is a mutable static flag, so it is shared by every instance.
     */
    public static boolean enabled = true;
    /**
     * These fields start with fixed sample values. Only the chip model and Bluetooth address have
     * setters, so the other fields keep these defaults.
     */
    private String chipModel = "630D"; //芯片型号
    private String productName = "sample-9520";//产品型号
    private String deviceCode = "123";//设备的代码名字
    private String macAddress = "00:22:33:44:55:66";// 设备的MAC地址
    private String bluetoothAddress = "f0:92:1c:e6:17:6e";//蓝牙地址
    private String ipAddress = "203.0.113.1";// 设备的IP地址
    private String serialNumber = "123456789101";//序列号
    private String deviceModel = "SAMPLE B001M";//设备生产发行型号
    private String softwareVersion = "1.1.0";//软件版本
    private String firmwareVersion = "1.1.1";//设备固件版本
    private int signalStrength = 0;// 信号强度
    private int batteryLevel = 0;// 当前电量
    private String nickname = "";// 昵称
    private String remark = "";
    /**
     * 返回芯片型号
     * @return 芯片型号字符串
     */
    public String getChipModel() {
        return chipModel;
    }

    /**
     * 设置芯片型号
     * @param chipModel 芯片型号
     */
    public void setChipModel(String chipModel) {
        this.chipModel = chipModel;
    }

    /**
     * 返回产品型号
     * @return 产品型号字符串
     */
    public String getProductName() {
        return productName;
    }
    
    /**
     * 返回设备ID
     * @return 产品ID信息
     */
    public String getDeviceCode(){
    	return deviceCode;
    }

    /**
     * 返回设备MAC地址
     * @return 设备地址字符串
     */
    public String getMacAddress(){
    	return this.macAddress;
    }
    
    /**
     * 获取设备的蓝牙地址
     * 
     * @return 设备的蓝牙地址的字符串
     */
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * 设置设备的蓝牙地址
     * 
     * @param addr 蓝牙地址的字符串
     */
    public void setBluetoothAddress(String addr) {
        this.bluetoothAddress = addr;
    }
    /**
     * 获取设备的IP地址
     * 
     * @return 设备的IP地址的字符串
     */
    public String getIpAddress() {
        return ipAddress;
    }


    /**
     * 返回序列号
     * @return 设备序列号字符串
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 返回信号强度
     * @return 信号强度
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * 返回当前电量
     * @return 当前电量
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * 返回昵称
     * @return 昵称字符串
     */
    public String getNickname() {
        return nickname;
    }

    /**
     *
     * @return 备注
     */
    public String getRemark() {
        return remark;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are carried in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
