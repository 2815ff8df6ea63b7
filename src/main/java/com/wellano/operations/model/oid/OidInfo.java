package com.wellano.operations.model.oid;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellano.operations.OperationsApplication;
import com.pelmelin.support.data.cache.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's gas station, built from the "data" object of /oilStation/selectInfo.json.
 * JSON keys are the property names, except where the station forms of OilStationRepository
 * (save/update) already name the value: "type" (contract customer flag, read as htkh and as
 * sfhtkh), "imgurl", "businesslicenseNum" and "businesslicenseImgpath". Only "id" is required;
 * a missing key reads as "".
 * The raw JSON is kept, so the cache ("oidinfo") and the Parcel carry exactly what the server
 * sent and are rebuilt through the JSON constructor.
 */
public class OidInfo implements Serializer, Parcelable {
    public static final String TAG_CACHE_OIDINFO = "oidinfo";

    /**
     * Key of the station id in the invite QR text. JoinGasstationActivity reads the id under this
     * key; the two must stay equal.
     */
    private static final String QRCODE_KEY_ID = "";

    private final String raw;

    private final String id;
    private final String name;
    private final String reviewedStatus;
    private final String htkh;
    private final String nature;
    private final String oidTypeName;
    private final String province;
    private final String city;
    private final String area;
    private final String address;
    private final String telephone;
    private final String email;
    private final String imgUrl;
    private final String businessLicense_num;
    private final String businessLicense_imgPath;
    private final String master;
    private final String masterPhone;
    private final String latitudeAndLongitude;

    public OidInfo(JSONObject json) throws JSONException {
        raw = json.toString();
        id = json.getString("id");
        name = json.optString("name", "");
        reviewedStatus = json.optString("reviewedStatus", "");
        htkh = json.optString("type", "");
        nature = json.optString("nature", "");
        oidTypeName = json.optString("oidTypeName", "");
        province = json.optString("province", "");
        city = json.optString("city", "");
        area = json.optString("area", "");
        address = json.optString("address", "");
        telephone = json.optString("telephone", "");
        email = json.optString("email", "");
        imgUrl = json.optString("imgurl", "");
        businessLicense_num = json.optString("businesslicenseNum", "");
        businessLicense_imgPath = json.optString("businesslicenseImgpath", "");
        master = json.optString("master", "");
        masterPhone = json.optString("masterPhone", "");
        latitudeAndLongitude = json.optString("latitudeAndLongitude", "");
    }

    /**
     * The station cached under "oidinfo", or null when nothing (or nothing readable) is cached.
     */
    public static OidInfo readCacheData() {
        String cache = OperationsApplication.getApplication().getAppConfig().get(TAG_CACHE_OIDINFO);
        if (cache == null) return null;
        try {
            return new OidInfo(new JSONObject(cache));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String onSerialization() {
        return raw;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getReviewedStatus() {
        return reviewedStatus;
    }

    public String getHtkh() {
        return htkh;
    }

    public String getSfhtkh() {
        return htkh;
    }

    public String getNature() {
        return nature;
    }

    public String getOidTypeName() {
        return oidTypeName;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getAddress() {
        return address;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getBusinessLicense_num() {
        return businessLicense_num;
    }

    public String getBusinessLicense_imgPath() {
        return businessLicense_imgPath;
    }

    public String getMaster() {
        return master;
    }

    public String getMasterPhone() {
        return masterPhone;
    }

    /** "lat,lng", as the station forms send it. */
    public String getLatitudeAndLongitude() {
        return latitudeAndLongitude;
    }

    /**
     * The invite QR text read by JoinGasstationActivity: "OidInfo?stamp=<now ms>&<id key>=<id>".
     * Made at each call, because the stamp expires after five minutes.
     */
    public String getQrCodeData() {
        return "OidInfo?stamp=" + System.currentTimeMillis() + "&" + QRCODE_KEY_ID + "=" + id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(raw);
    }

    public static final Creator<OidInfo> CREATOR = new Creator<OidInfo>() {
        @Override
        public OidInfo createFromParcel(Parcel in) {
            try {
                return new OidInfo(new JSONObject(in.readString()));
            } catch (JSONException e) {
                // raw was written from a parsed JSONObject, so it always parses again.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public OidInfo[] newArray(int size) {
            return new OidInfo[size];
        }
    };
}
