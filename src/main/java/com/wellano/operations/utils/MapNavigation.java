/*
 * Checks whether either map app is installed by looking its package up in the package manager.
 * Each navigate method builds a route URI in that app's scheme and starts it as a VIEW intent
 * bound to that package. open does not catch the ActivityNotFoundException that startActivity
 * throws when no activity matches.
 */
package com.wellano.operations.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.wellano.operations.OperationsApplication;

/**
 * Route to a point in the Gaode (AMap) or Baidu map app, through the app's own URI. Points are
 * lat/lng (GCJ-02, as AMap gives them); a null start name means "from where I am".
 */
public class MapNavigation {

    private static final String GAODE = "com.autonavi.minimap";
    private static final String BAIDU = "com.baidu.BaiduMap";

    public static boolean isGaodeInstalled() {
        return isInstalled(GAODE);
    }

    public static boolean isBaiduInstalled() {
        return isInstalled(BAIDU);
    }

    private static boolean isInstalled(String pkg) {
        try {
            // Only whether this lookup throws matters here.
            OperationsApplication.getApplication().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void navigateByGaode(Context context, double sLat, double sLng, String sName, double dLat, double dLng, String dName) {
        // When sName is null, sLat and sLng are ignored. Names pass through Uri.encode, so spaces
        // and '&' cannot break the query.
        String start = sName == null ? "" : "&slat=" + sLat + "&slon=" + sLng + "&sname=" + Uri.encode(sName);
        open(context, GAODE, "amapuri://route/plan/?sourceApplication=" + context.getPackageName() + start
                + "&dlat=" + dLat + "&dlon=" + dLng + "&dname=" + Uri.encode(dName) + "&dev=0&t=0");
    }

    public static void navigateByBaidu(Context context, double sLat, double sLng, String sName, double dLat, double dLng, String dName) {
        // Each "latlng:…|name:…" value is encoded as one parameter, so 39.9,116.4 named A becomes
        // latlng%3A39.9%2C116.4%7Cname%3AA.
        String start = sName == null ? "" : "&origin=" + Uri.encode("latlng:" + sLat + "," + sLng + "|name:" + sName);
        open(context, BAIDU, "baidumap://map/direction?coord_type=gcj02&mode=driving&src=" + context.getPackageName() + start
                + "&destination=" + Uri.encode("latlng:" + dLat + "," + dLng + "|name:" + dName));
    }

    private static void open(Context context, String pkg, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Only the named app can answer the intent, so no chooser appears.
        intent.setPackage(pkg);
        context.startActivity(intent);
    }
}
