/*
 * Holds one maintenance record as a Parcelable value, built from a JSON object, a Parcel or
 * setters. equals and hashCode rest on id alone. The parcel layout is a fixed sequence of eight
 * strings, then a double, then an int.
 */
package com.wellano.operations.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelmelin.support.data.json.JsonFiller;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceRecord implements Parcelable {

    private String id;
    private String zsbName;
    private String gcsName;
    private String xtrName;
    private String sfyc;
    private String carNum;
    /**
     * Starts as an empty string, so isConfirm returns false instead of failing on a record built
     * with the no-argument constructor.
     */
    private String confirmStatus = "";
    private String createTime;
    private double money;
    private int status;

    public MaintenanceRecord() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
     * changing both methods at the same position.
     */
    protected MaintenanceRecord(Parcel in) {
        id = in.readString();
        zsbName = in.readString();
        gcsName = in.readString();
        xtrName = in.readString();
        sfyc = in.readString();
        carNum = in.readString();
        confirmStatus = in.readString();
        createTime = in.readString();
        money = in.readDouble();
        status = in.readInt();
    }

    public static final Creator<MaintenanceRecord> CREATOR = new Creator<MaintenanceRecord>() {
        @Override
        public MaintenanceRecord createFromParcel(Parcel in) {
            return new MaintenanceRecord(in);
        }

        @Override
        public MaintenanceRecord[] newArray(int size) {
            return new MaintenanceRecord[size];
        }
    };

    public MaintenanceRecord(JSONObject json) {

        try {
            // If JsonFiller throws, the error is printed and the constructor still returns. The
            // record keeps whatever fields were set before the failure.
            JsonFiller.fillFromJson(this, json);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    public boolean canDone() {
        // True only for status 2; every other value, including the default 0, gives false.
        return status == 2;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public boolean isConfirm() {
        // This is an exact, case-sensitive match against one fixed literal. Any other text,
        // including the initial empty string, counts as not confirmed.
        return confirmStatus.equals("已确认");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getZsbName() {
        return zsbName;
    }

    public void setZsbName(String zsbName) {
        this.zsbName = zsbName;
    }

    public String getGcsName() {
        return gcsName;
    }

    public void setGcsName(String gcsName) {
        this.gcsName = gcsName;
    }

    public String getXtrName() {
        return xtrName;
    }

    public void setXtrName(String xtrName) {
        this.xtrName = xtrName;
    }

    public String getSfyc() {
        return sfyc;
    }

    public void setSfyc(String sfyc) {
        this.sfyc = sfyc;
    }

    public String getCarNum() {
        return carNum;
    }

    public void setCarNum(String carNum) {
        this.carNum = carNum;
    }

    public String getConfirmStatus() {
        return confirmStatus;
    }

    public void setConfirmStatus(String confirmStatus) {
        this.confirmStatus = confirmStatus;
    }


    @Override
    public boolean equals(Object obj) {
        // Records are equal when their ids are equal, and two null ids count as equal. Sets and
        // list lookups therefore treat records sharing an id as the same record, even when other
        // fields differ.
        if (!(obj instanceof MaintenanceRecord)) return false;
        return java.util.Objects.equals(id, ((MaintenanceRecord) obj).id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(zsbName);
        dest.writeString(gcsName);
        dest.writeString(xtrName);
        dest.writeString(sfyc);
        dest.writeString(carNum);
        dest.writeString(confirmStatus);
        dest.writeString(createTime);
        dest.writeDouble(money);
        dest.writeInt(status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
