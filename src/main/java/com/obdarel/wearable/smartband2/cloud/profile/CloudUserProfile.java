/*
 * Holds one user's profile (body size, birth fields, gender, handedness, icon, setting state, unit
 * system and three extra values) and passes it between Android components through Parcelable.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, because
 * a Parcel is read back by position; CREATOR calls that constructor. The no-argument constructor
 * fills fixed defaults, including -1 for the record id, user id, icon id and setting state.
 */
package com.obdarel.wearable.smartband2.cloud.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;

/*
 *<p>概要: 用户Profile</p>
 *<p>详细：提供用户Profile数据结构</p>
 */
public final class CloudUserProfile implements Parcelable, CloudProviderContract.ReservedTableOne {
    
    /**
     * Seventeen column names in the same order as the seventeen values writeToParcel writes,
     * running from _id at the position of recordId to xinfo4 at the position of extraInfo4.
     */
    private static final String[] columnNames= {
        "_id", "usr_id", 
        "usr_name", "height_cm",
        "weight_kg", "birth_year",
        "birth_month", "birth_day", 
        "gender", "usual_hand", 
        "icon_id", "icon_url", 
        "user_setting_state", "unit", 
        "xinfo2", "xinfo3", "xinfo4"
    };
    /**
     * It is static and mutable, so one value is shared by every instance in the process.
     */
    public static boolean enabled = true;
    private long recordId;
    
    private int userId;
    private String userName;
    private int heightCm;
    private float weightKg;

    private int birthYear, birthMonth, birthDay;
    private String gender;
    private String usualHand;

    /**
     * These two fields are never written to or read from a Parcel and have no setters. Every
     * instance therefore holds 0 here, including one rebuilt from a Parcel.
     */
    private float bodyFatPercent;   //体脂率
    private float muscleRatio;      //肌肉率

    private int iconId;
    private String iconUrl;
    private int userSettingState;
    private int unitSystem;
    private int extraInfo2;
    private String extraInfo3;
    private String extraInfo4;
    
    /**
     * Lets the Android framework rebuild instances from a Parcel and allocate typed arrays for
     * them.
     */
    public static final Parcelable.Creator<CloudUserProfile> CREATOR
            = new Parcelable.Creator<CloudUserProfile>() {
        @Override
        public CloudUserProfile createFromParcel(Parcel parcel) {
            return new CloudUserProfile(parcel);
        }

        @Override
        public CloudUserProfile[] newArray(int size) {
            return new CloudUserProfile[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the wire format. Adding or moving a field needs the same change
        // in the Parcel constructor, or every later value is read into the wrong field.
        out.writeLong(recordId);
        out.writeInt(userId);
        out.writeString(userName);
        out.writeInt(heightCm);
        out.writeFloat(weightKg);

        out.writeInt(birthYear);
        out.writeInt(birthMonth);
        out.writeInt(birthDay);
        out.writeString(gender);
        out.writeString(usualHand);

        out.writeInt(iconId);
        out.writeString(iconUrl);
        out.writeInt(userSettingState);
        out.writeInt(unitSystem);
        out.writeInt(extraInfo2);
        out.writeString(extraInfo3);
        out.writeString(extraInfo4);
    }
    
    public CloudUserProfile(){
    	recordId = -1;
    	userId = -1;
        // The name, icon url and extra strings start as empty strings rather than null, so their
        // getters return non-null values until a setter or a Parcel stores null.
        userName = "";
        heightCm = 170;
        weightKg = 70;

        birthYear = 1985;
        birthMonth = 2;
        birthDay = 12;
        gender = "male";
        usualHand = "right";
        bodyFatPercent = 0;

        
        muscleRatio = 0;
        iconId = -1;
        iconUrl = "";
		
        //用户没有配置profile时，默认为未配置
        userSettingState = -1;
        unitSystem = 0;
        extraInfo2 = 0;
        extraInfo3 = "";
        extraInfo4 = "";
    }
    
    /**
     * Package-private and called from CREATOR. It reads values in exactly the order writeToParcel
     * wrote them, and strings that were written as null come back as null.
     */
    CloudUserProfile(Parcel in){
        recordId = in.readLong();
        userId = in.readInt();
        userName = in.readString();
        heightCm = in.readInt();
        weightKg = in.readFloat();

        birthYear = in.readInt();
        birthMonth = in.readInt();
        birthDay = in.readInt();
        gender = in.readString();
        usualHand = in.readString();

        iconId = in.readInt();
        iconUrl = in.readString();
        userSettingState = in.readInt();
        unitSystem = in.readInt();
        extraInfo2 = in.readInt();
        extraInfo3 = in.readString();
        extraInfo4 = in.readString();
    }
    
    /**
     * There is no getter for userId, so after it is set it is visible only through toString and
     * the Parcel.
     */
    public void setUserId(final int usrId) {
        this.userId = usrId;
    }
    
    /**
     * 返回用户名称
     * 
     * @return 用户名称
     */
    public String getUserName() {
        return userName;
    }
    
    /**
     * 设置用户名称
     * 
     * @param usrName 用户名称
     */
    public void setUserName(final String usrName) {
        this.userName = usrName;
    }

    /**
     * 返回以cm为单位的身高
     * 
     * @return 人体身高
     */
    public int getHeightCm() {
        return heightCm;
    }
    
    /**
     * 设置身高
     * 
     * @param heightCm the height of the ID holder, in 'cm' unit.
     */
    public void setHeightCm(final int heightCm) {
        this.heightCm = heightCm;
    }
    
    /**
     * 返回人体体重，其单位是kg
     * 
     * @return 人体体重
     */
    public float getWeightKg() {
        return weightKg;
    }
    
    /**
     * 设置人体体重，其单位是kg
     * 
     * @param weight 人体体重
     */
    public void setWeightKg(final float weight) {
        this.weightKg = weight;
    }
    
    /**
     * 返回出生日年份
     * 
     * @return 出生日年份
     */
    public int getBirthYear() {
        return birthYear;
    }
    /**
     * 设置出生年份
     * 
     * @param birthYear 出生年份
     */
    public void setBirthYear(final int birthYear) {
        this.birthYear = birthYear;
    }
    
    /**
     * 返回出生月份
     * 
     * @return 出生月份
     */
    public int getBirthMonth() {
        return birthMonth;
    }
    
    /**
     * 设置出生月份
     * 
     * @param birthMonth 出生月份
     */
    public void setBirthMonth(final int birthMonth) {
        this.birthMonth = birthMonth;
    }
    
    /**
     * 返回出生日子
     * 
     * @return 出生日子
     */
    public int getBirthDay() {
        return birthDay;
    }
    
    /**
     * 设置出生日子
     * 
     * @param birthDay 出生日子
     */
    public void setBirthDay(final int birthDay) {
        this.birthDay = birthDay;
    }
    
    /**
     * 性别信息有两个，male/female
     * 
     * @return 性别
     */
    public String getGender() {
        return gender;
    }
    
    /**
     * 性别信息有两个，male/female
     * 
     * @param gender 性别
     */
    public void setGender(final String gender) {
        // Any string, including null, is stored; the male/female pair in the comment is not
        // checked.
        this.gender = gender;
    }
    
    /**
     * 惯用手信息有两个，右手right/左手left
     * 
     * @return 惯用手
     */
    public String getUsualHand() {
        return usualHand;
    }
    
    /**
     * 惯用手信息有两个，右手right/左手left
     * 
     * @param usualHand 惯用手
     */
    public void setUsualHand(final String usualHand) {
        this.usualHand = usualHand;
    }
    
    /**
     * 获得体脂率
     * 
     * @return 人体当前体脂率
     */
    public float getBodyFatPercent() {
        return bodyFatPercent;
    }
    
    /**
     * 获得肌肉率
     * 
     * @return 人体当前肌肉率
     */
    public float getMuscleRatio() {
        return muscleRatio;
    }

    /**
     * 获得用户设置状态信息，-1表示尚未设置
     * 
     * @return 用户设置状态
     */
    public int getUserSettingState() {
        return userSettingState;
    }

    /**
     * 设置用户设置状态信息，-1表示尚未设置
     * 
     * @param state 用户设置状态
     */
    public void setUserSettingState(final int state) {
        this.userSettingState = state;
    }

    /**
     * 获得单位制信息
     * 
     * @return 单位制
     */
    public int getUnitSystem() {
        return this.unitSystem;
    }
    
    /**
     * 设置单位制信息
     * 
     * @param unitSys 单位制
     */
    public void setUnitSystem(final int unitSys) {
        this.unitSystem = unitSys;
    }

    /**
     * @return xinfo2
     */
    public int getExtraInfo2() {
        // extraInfo2 through extraInfo4 have no setters, so they keep their constructor defaults
        // unless the instance is rebuilt from a Parcel.
        return extraInfo2;
    }

    /**
     * @return xinfo3
     */
    public String getExtraInfo3() {
        return extraInfo3;
    }

    /**
     * @return xinfo4
     */
    public String getExtraInfo4() {
        return extraInfo4;
    }
    
    @Override
    public String toString() {
        // Prints the ids, name, height, weight, birth fields and gender only. Icon, setting state,
        // unit system, extras, body fat and muscle ratio are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("CloudUserProfile{");
        sb.append("id=").append(recordId);
        sb.append(", usr_id=").append(userId);
        sb.append(", name='").append(userName).append('\'');
        sb.append(", height_cm=").append(heightCm);
        sb.append(", weight_kg=").append(weightKg);
        sb.append(", birth_year=").append(birthYear);
        sb.append(", birth_month=").append(birthMonth);
        sb.append(", birth_day=").append(birthDay);
        sb.append(", gender='").append(gender).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
