/*
 * Holds the detail lines of a maintenance record as a Parcelable, built from a JSON object or from
 * a Parcel. The JSON constructor hands the object to JsonFiller. It then fills the two image lists
 * itself from JSON arrays, since both list fields carry @JsonIgnore. The Parcel constructor and
 * writeToParcel mirror each other field for field. The two image lists travel as string lists
 * between the last string group and jjfs.
 */
package com.wellano.operations.model.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelmelin.support.data.json.JsonFiller;
import com.pelmelin.support.data.json.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceRecordDetails implements Parcelable {

    private String id;
    private String repairrecordsId;
    private String mainID;
    private String zsbName;
    private String pjName;
    private String brandName;
    private String specification;
    private String perioddate;
    private String cjbh;
    private String sbbh;
    private String fqsfwz;
    private String jqqbm;
    private String qfsbm;
    private String zbghqljs;
    private String zbghhljs;
    private String sftzjsjdj;
    private String sftzgsj;
    private String sftzajj;
    private String sftzhbj;
    @JsonIgnore
    private List<String> repairBeginImgList;
    @JsonIgnore
    private List<String> repairEndImgList;
    private String jjfs;
    private double realPrice;
    private double maintenanceInstallationFee;
    private double money;
    private String sfbn;

    public MaintenanceRecordDetails() {
    }

    /**
     * The image arrays are read from keys spelled like the two list fields. Both lists end up
     * non-null unless fillFromJson throws first.
     */
    public MaintenanceRecordDetails(JSONObject json) {
        try {
            JsonFiller.fillFromJson(this, json);
            // The lists are created only after fillFromJson returns. If it throws, both stay null,
            // and getRepairBeginImgList and getRepairEndImgList then return null.
            repairBeginImgList = new ArrayList<>();
            repairEndImgList = new ArrayList<>();

            // A missing array (an unfinished repair has no end images yet) leaves its list empty
            // and the other list is still read.
            JSONArray beginImgs = json.optJSONArray("repairBeginImgList");
            JSONArray endImgs = json.optJSONArray("repairEndImgList");


            // The null check sits in the loop condition, so a missing array runs zero iterations.
            // optString turns each element into text, so a number is kept rather than skipped: for
            // example, an array holding "a" and 5 gives the entries "a" and "5".
            for (int i = 0; beginImgs != null && i < beginImgs.length(); i++) {
                repairBeginImgList.add(beginImgs.optString(i));
            }

            for (int i = 0; endImgs != null && i < endImgs.length(); i++) {
                repairEndImgList.add(endImgs.optString(i));
            }

        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The two createStringArrayList
     * calls sit between sftzhbj and jjfs to match the writeStringList calls. Any change to one
     * side must be made at the same position in the other.
     */
    protected MaintenanceRecordDetails(Parcel in) {
        id = in.readString();
        repairrecordsId = in.readString();
        mainID = in.readString();
        zsbName = in.readString();
        pjName = in.readString();
        brandName = in.readString();
        specification = in.readString();
        perioddate = in.readString();
        cjbh = in.readString();
        sbbh = in.readString();
        fqsfwz = in.readString();
        jqqbm = in.readString();
        qfsbm = in.readString();
        zbghqljs = in.readString();
        zbghhljs = in.readString();
        sftzjsjdj = in.readString();
        sftzgsj = in.readString();
        sftzajj = in.readString();
        sftzhbj = in.readString();
        // A list written as null comes back as null. A record parceled before its lists were set
        // therefore keeps null lists after the trip.
        repairBeginImgList = in.createStringArrayList();
        repairEndImgList = in.createStringArrayList();
        jjfs = in.readString();
        realPrice = in.readDouble();
        maintenanceInstallationFee = in.readDouble();
        money = in.readDouble();
        sfbn = in.readString();
    }

    public static final Creator<MaintenanceRecordDetails> CREATOR = new Creator<MaintenanceRecordDetails>() {
        @Override
        public MaintenanceRecordDetails createFromParcel(Parcel in) {
            return new MaintenanceRecordDetails(in);
        }

        @Override
        public MaintenanceRecordDetails[] newArray(int size) {
            return new MaintenanceRecordDetails[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRepairrecordsId() {
        return repairrecordsId;
    }

    public void setRepairrecordsId(String repairrecordsId) {
        this.repairrecordsId = repairrecordsId;
    }

    public String getMainID() {
        return mainID;
    }

    public void setMainID(String mainID) {
        this.mainID = mainID;
    }

    public String getZsbName() {
        return zsbName;
    }

    public void setZsbName(String zsbName) {
        this.zsbName = zsbName;
    }

    public String getPjName() {
        return pjName;
    }

    public void setPjName(String pjName) {
        this.pjName = pjName;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getPerioddate() {
        return perioddate;
    }

    public void setPerioddate(String perioddate) {
        this.perioddate = perioddate;
    }

    public String getCjbh() {
        return cjbh;
    }

    public void setCjbh(String cjbh) {
        this.cjbh = cjbh;
    }

    public String getSbbh() {
        return sbbh;
    }

    public void setSbbh(String sbbh) {
        this.sbbh = sbbh;
    }

    public String getFqsfwz() {
        return fqsfwz;
    }

    public void setFqsfwz(String fqsfwz) {
        this.fqsfwz = fqsfwz;
    }

    public String getJqqbm() {
        return jqqbm;
    }

    public void setJqqbm(String jqqbm) {
        this.jqqbm = jqqbm;
    }

    public String getQfsbm() {
        return qfsbm;
    }

    public void setQfsbm(String qfsbm) {
        this.qfsbm = qfsbm;
    }

    public String getZbghqljs() {
        return zbghqljs;
    }

    public void setZbghqljs(String zbghqljs) {
        this.zbghqljs = zbghqljs;
    }

    public String getZbghhljs() {
        return zbghhljs;
    }

    public void setZbghhljs(String zbghhljs) {
        this.zbghhljs = zbghhljs;
    }

    public String getSftzjsjdj() {
        return sftzjsjdj;
    }

    public void setSftzjsjdj(String sftzjsjdj) {
        this.sftzjsjdj = sftzjsjdj;
    }

    public String getSftzgsj() {
        return sftzgsj;
    }

    public void setSftzgsj(String sftzgsj) {
        this.sftzgsj = sftzgsj;
    }

    public String getSftzajj() {
        return sftzajj;
    }

    public void setSftzajj(String sftzajj) {
        this.sftzajj = sftzajj;
    }

    public String getSftzhbj() {
        return sftzhbj;
    }

    public void setSftzhbj(String sftzhbj) {
        this.sftzhbj = sftzhbj;
    }

    public List<String> getRepairBeginImgList() {
        // Returns the stored list itself, so changes the caller makes show up in this record.
        return repairBeginImgList;
    }

    public void setRepairBeginImgList(List<String> repairBeginImgList) {
        // Stores the given list as it is. A null list is also written to the parcel, and read
        // back, as null.
        this.repairBeginImgList = repairBeginImgList;
    }

    public List<String> getRepairEndImgList() {
        return repairEndImgList;
    }

    public void setRepairEndImgList(List<String> repairEndImgList) {
        this.repairEndImgList = repairEndImgList;
    }

    public String getJjfs() {
        return jjfs;
    }

    public void setJjfs(String jjfs) {
        this.jjfs = jjfs;
    }

    public double getRealPrice() {
        return realPrice;
    }

    public void setRealPrice(double realPrice) {
        this.realPrice = realPrice;
    }

    public double getMaintenanceInstallationFee() {
        return maintenanceInstallationFee;
    }

    public void setMaintenanceInstallationFee(double maintenanceInstallationFee) {
        this.maintenanceInstallationFee = maintenanceInstallationFee;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getSfbn() {
        return sfbn;
    }

    public void setSfbn(String sfbn) {
        this.sfbn = sfbn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(repairrecordsId);
        dest.writeString(mainID);
        dest.writeString(zsbName);
        dest.writeString(pjName);
        dest.writeString(brandName);
        dest.writeString(specification);
        dest.writeString(perioddate);
        dest.writeString(cjbh);
        dest.writeString(sbbh);
        dest.writeString(fqsfwz);
        dest.writeString(jqqbm);
        dest.writeString(qfsbm);
        dest.writeString(zbghqljs);
        dest.writeString(zbghhljs);
        dest.writeString(sftzjsjdj);
        dest.writeString(sftzgsj);
        dest.writeString(sftzajj);
        dest.writeString(sftzhbj);
        dest.writeStringList(repairBeginImgList);
        dest.writeStringList(repairEndImgList);
        dest.writeString(jjfs);
        // The three amounts are written as separate doubles. No total is computed in this class,
        // and money is not derived here from realPrice or maintenanceInstallationFee.
        dest.writeDouble(realPrice);
        dest.writeDouble(maintenanceInstallationFee);
        dest.writeDouble(money);
        dest.writeString(sfbn);
    }
}
