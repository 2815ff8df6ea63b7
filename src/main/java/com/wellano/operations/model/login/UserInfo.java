/*
 * Models the signed-in user and its JSON form, both for server replies and for the local app
 * config cache. A server object is read by makeValues; cached text under "userinfo" is read back
 * through onDeserialization and written by onSerialization, and getInstance rebuilds a user from
 * that cache on each call. The nested UserLoginInfo keeps the phone and password apart under
 * "logininfo". Reads are lenient: a missing key is logged, not thrown, so callers may get a partly
 * filled user.
 */
package com.wellano.operations.model.login;

import com.wellano.operations.OperationsApplication;
import com.pelmelin.support.data.cache.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializer {
    /**
     * Keys under which the user JSON and the login JSON are stored in the app config.
     */
    public static final String TAG_CACHE_USERINFO = "userinfo";
    public static final String TAG_CACHE_LOGININFO = "logininfo";

    /**
     * Defaults are empty strings, "0" for id and 0 for the ints, so a user built with no data or a
     * failed parse has no null fields.
     */
    private String address = "";
    private String id = "0";
    private String idImgPath_F = "";
    private String idImgPath_Z = "";
    private String idNumber = "";
    private String level = "";
    private String name = "";
    private String oil_id = "";
    private String password = "";
    private String phone = "";
    private int reviewed_statue = 0;
    private String sex = "";
    private int status = 0;
    private String province = "";
    private String city = "";
    private String area = "";
    private String faceImage = "";

    public UserInfo() {
    }

    public UserInfo(JSONObject json) {
        makeValues(json);
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdImgPath_F() {
        return idImgPath_F;
    }

    public void setIdImgPath_F(String idImgPath_F) {
        this.idImgPath_F = idImgPath_F;
    }

    public String getIdImgPath_Z() {
        return idImgPath_Z;
    }

    public void setIdImgPath_Z(String idImgPath_Z) {
        this.idImgPath_Z = idImgPath_Z;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOil_id() {
        return oil_id;
    }

    public void setOil_id(String oil_id) {
        this.oil_id = oil_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getReviewed_statue() {
        return reviewed_statue;
    }

    public void setReviewed_statue(int reviewed_statue) {
        this.reviewed_statue = reviewed_statue;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    /**
     * True only when the ID number is non-null, non-empty and not the literal text "null"; the
     * default "" gives false.
     */
    public boolean checkCertification() {
        if (idNumber != null && !(idNumber.isEmpty()) && !idNumber.equals("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Level "0" marks an administrator; the default "" gives false.
     */
    public boolean isAdministrator() {
        return level.equals("0");
    }

    /**
     * Only a review status of exactly 1 counts; 0 and any other value count as not reviewed.
     */
    public boolean isReviewed() {
        return reviewed_statue == 1;
    }

    /**
     * Fields are read in order, and the first missing key throws and is caught, so everything from
     * that key on keeps its earlier value. For example, with no "level" key, address through
     * idNumber come from the JSON while level, name and the rest stay as they were, such as level
     * "" on a new user.
     */
    private void makeValues(JSONObject json) {
        try {
            address = json.getString("address");
            id = json.getString("id");
            idImgPath_F = json.getString("idimgpathF");
            idImgPath_Z = json.getString("idimgpathZ");
            idNumber = json.getString("idnumber");
            level = json.getString("level");
            name = json.getString("name");
            oil_id = json.getString("oilId");
            // optString gives "" when "password" is absent instead of throwing, so its absence
            // never halts the read.
            password = json.optString("password");
            phone = json.getString("phone");
            reviewed_statue = json.getInt("reviewedStatus");
            sex = json.getString("sex");
            status = json.getInt("status");
            province = json.getString("province");
            city = json.getString("city");
            area = json.getString("area");
            faceImage = json.getString("faceimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // Reads the local cache data; equivalent to makeValues(JSONObject json)
    private void makeValuesV0(JSONObject json) {
        try {
            address = json.getString("address");
            id = json.getString("id");
            idImgPath_F = json.getString("idimgpathF");
            idImgPath_Z = json.getString("idimgpathZ");
            idNumber = json.getString("idnumber");
            level = json.getString("level");
            name = json.getString("name");
            oil_id = json.getString("oilId");
            password = json.optString("password");
            phone = json.getString("phone");
            reviewed_statue = json.getInt("reviewedStatus");
            sex = json.getString("sex");
            status = json.getInt("status");
            province = json.getString("province");
            city = json.getString("city");
            area = json.getString("area");
            faceImage = json.getString("faceimg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unparsable text leaves every field at its default or earlier value.
     */
    public void onDeserialization(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            makeValuesV0(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the keys that makeValuesV0 reads, so a stored user reads back whole except the
     * password, which returns as "" through optString.
     */
    @Override
    public String onSerialization() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", address);
            json.put("id", id);
            json.put("idimgpathF", idImgPath_F);
            json.put("idimgpathZ", idImgPath_Z);
            json.put("idnumber", idNumber);
            json.put("level", level);
            json.put("name", name);
            json.put("oilId", oil_id);
            // the password is not kept with the user's details: only the login step needs it
            json.put("phone", phone);
            json.put("reviewedStatus", reviewed_statue);
            json.put("sex", sex);
            json.put("status", status);
            json.put("province", province);
            json.put("city", city);
            json.put("area", area);
            json.put("faceimg", faceImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Returns null only when the string is not valid JSON; missing keys still produce a user whose
     * later fields keep their defaults.
     */
    public static UserInfo deserialization(String string) {
        try {
            return new UserInfo(new JSONObject(string));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(String faceImage) {
        this.faceImage = faceImage;
    }

    /**
     * Returns null when nothing is cached under "userinfo"; otherwise it builds a new object from
     * the cached text on each call, so setters on the result do not change what is stored.
     */
    public static final UserInfo getInstance() {
        String cache = OperationsApplication.getApplication().getAppConfig().getString(UserInfo.TAG_CACHE_USERINFO);
        if (cache == null) {
            return null;
        } else {
            UserInfo userInfo = new UserInfo();
            userInfo.onDeserialization(cache);
            return userInfo;
        }
    }

    /**
     * Holds the phone and password kept under "logininfo", apart from the rest of the user's
     * details.
     */
    public static class UserLoginInfo implements Serializer {
        public String phone;
        public String password;

        /**
         * Both keys are read with getString, so a missing "phone" also leaves the password unread.
         */
        public void onDeserialization(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                phone = jsonObject.getString("phone");
                password = jsonObject.getString("password");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String onSerialization() {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
                json.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Returns null when no login entry is cached; otherwise it reads the config entry again to
         * fill a new object.
         */
        public static UserLoginInfo getCacheData() {
            if (OperationsApplication.getApplication().getAppConfig().getString(UserInfo.TAG_CACHE_LOGININFO) == null) {
                return null;
            } else {
                UserLoginInfo cacheData = new UserLoginInfo();
                cacheData.onDeserialization(OperationsApplication.getApplication().getAppConfig().getString(UserInfo.TAG_CACHE_LOGININFO));
                return cacheData;
            }
        }
    }

}
