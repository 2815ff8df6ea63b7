/*
 * Persists a request address and its name as one line of JSON in a file in the app's data
 * directory, and caches them in a static AddressInfo. loadAddress builds the cache lazily from a
 * built-in default overlaid with the file. saveAddress writes the file and drops the cache so the
 * next load reads it again. Every method locks on the class.
 */
package com.wellano.operations.request;

import com.wellano.address.AddressInfo;
import com.wellano.operations.activity.TestErrorActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class RequestAddressManager {

    private final static String PATH = "/data/data/com.wellano.operations/.req";
    private static AddressInfo addressInfo;

    private native static String MakeRequestAddressV0(int p1);

    public static final synchronized void saveAddress(String addr, String name){
        try {
            // 地址信息可能尚未加载，或在上次保存后已被置空
            if (addressInfo != null) {
                addressInfo.setName(name);
                addressInfo.setAddress(addr);
            }

            // FileWriter replaces any earlier file content.
            BufferedWriter writer = new BufferedWriter(new FileWriter(PATH));
            JSONObject obj = new JSONObject();
            obj.put("address", addr);
            obj.put("name", name);
            writer.write(obj.toString());
            writer.flush();
            writer.close();
            // After this, getAddressInfo returns null until loadAddress runs again; when writing
            // throws, this line is skipped and the cache keeps the values set above.
            addressInfo=null;
        } catch (Exception e) {
            TestErrorActivity.Companion.reportException(e);
            e.printStackTrace();
        }
    }
    public static synchronized AddressInfo getAddressInfo() {
        return addressInfo;
    }
    public static final synchronized String loadAddress(){
        if(addressInfo == null) {

            // The default values remain for whatever the file does not supply before an error.
            addressInfo = new AddressInfo("http://app.fuelstation.example", "");

            File file = new File(PATH);
            if (file.exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(file.getAbsolutePath()));
                    // Only the first line is read, matching the single line saveAddress writes.
                    String str = reader.readLine();
                    JSONObject obj = new JSONObject(str);

                    addressInfo.setAddress(obj.getString("address"));
                    addressInfo.setName(obj.getString("name"));

                    reader.close();

                } catch (Exception e) {
                    TestErrorActivity.Companion.reportException(e);
                    e.printStackTrace();
                }
            }
        }
        return addressInfo.getAddress();
    }

}
