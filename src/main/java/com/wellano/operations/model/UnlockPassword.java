/*
 * Holds a keyboard password with a start and an end time as longs, and carries them between
 * Android components as a Parcelable. The fields are written to and read from the parcel in one
 * fixed order: password, end, start.
 */
package com.wellano.operations.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UnlockPassword implements Parcelable {
    private String keyboardPwd;
    private long endDate;
    private long startDate;

    /**
     * Arguments come end first, then start, the reverse of how the getters would usually be read;
     * mixing them up swaps the window.
     */
    public UnlockPassword(String keyboardPwd, long endDate, long startDate) {
        this.keyboardPwd = keyboardPwd;
        this.endDate = endDate;
        this.startDate = startDate;
    }

    public UnlockPassword() {

    }

    /**
     * Must read in the same order writeToParcel writes, or the two long values swap.
     */
    protected UnlockPassword(Parcel in) {
        keyboardPwd = in.readString();
        endDate = in.readLong();
        startDate = in.readLong();
    }

    public String getKeyboardPwd() {
        return keyboardPwd;
    }

    public void setKeyboardPwd(String keyboardPwd) {
        this.keyboardPwd = keyboardPwd;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public static final Creator<UnlockPassword> CREATOR = new Creator<UnlockPassword>() {
        @Override
        public UnlockPassword createFromParcel(Parcel in) {
            return new UnlockPassword(in);
        }

        @Override
        public UnlockPassword[] newArray(int size) {
            return new UnlockPassword[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyboardPwd);
        dest.writeLong(endDate);
        dest.writeLong(startDate);
    }
}
