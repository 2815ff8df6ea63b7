/*
 * A carousel entry holding an id, an image path and a link for a click. It can be built from a
 * JSON object, filled by the makeTest helpers, or passed between Android components as a
 * Parcelable. Two entries with the same image path count as equal and hash alike.
 */
package com.wellano.operations.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Shuffling implements Parcelable {
    public static final String TAG = "Shuffling";

    private String id;
    //图片路径
    private String imagePath;
    //图片点击的链接
    private String clickURL;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    /**
     * Uses only imagePath, consistent with equals, so entries that differ only in id or link
     * collapse in sets and maps.
     */
    @Override
    public int hashCode() {
        return this.imagePath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this.imagePath.equals(((Shuffling) o).imagePath);
    }

    /**
     * Reads "id", "imgurl" and "linkurl" in that order; the first missing key stops the reading,
     * so that field and any after it stay null.
     */
    public Shuffling(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
            this.imagePath = jsonObject.getString("imgurl");
            this.clickURL = jsonObject.getString("linkurl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Shuffling() {

    }

    public Shuffling makeTest(int index, String imagePath) {
        return makeTest(index, imagePath, "https://www.baidu.com");
    }

    /**
     * Overwrites this object's fields and returns it, so calls can be chained; the index becomes
     * the id as text, for example 3 gives "3".
     */
    public Shuffling makeTest(int index, String imagePath, String clickURL) {
        this.id = String.valueOf(index);
        this.imagePath = imagePath;
        this.clickURL = clickURL;
        return this;
    }

    /**
     * Reads the strings in the order writeToParcel writes them (id, image path, link); changing
     * one order without the other mixes up the fields.
     */
    protected Shuffling(Parcel in) {
        id = in.readString();
        imagePath = in.readString();
        clickURL = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(imagePath);
        dest.writeString(clickURL);
    }

    public static final Creator<Shuffling> CREATOR = new Creator<Shuffling>() {
        @Override
        public Shuffling createFromParcel(Parcel in) {
            return new Shuffling(in);
        }

        @Override
        public Shuffling[] newArray(int size) {
            return new Shuffling[size];
        }
    };
}
