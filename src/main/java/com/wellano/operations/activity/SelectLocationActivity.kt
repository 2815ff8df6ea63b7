/*
 * Lets the user pick a coordinate on an AMap map and hands it back to the caller as an activity
 * result. onCreate builds the layout and geocoder, then runs initMap at once if location
 * permission is held, or requests it and runs initMap from onPermissionResult. initMap wires the
 * map and starts a location client. The first error-free fix stops further updates, fills the
 * coordinate and address labels and moves the camera there. Map taps then replace the selection
 * with a marker, and selectedLatLng is the shared state the save button returns.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.wellano.operations.R
import com.wellano.operations.dialog.MessageDialogs
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions
class SelectLocationActivity : OperatorActivity(), AMapLocationListener, AMap.OnMapClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private lateinit var aMap: AMap
    private lateinit var locationClient: AMapLocationClient
    private lateinit var geocodeSearch: GeocodeSearch

    /**
     * Starts at (0.0, 0.0), so saving before any fix or tap returns those zeros; onLocationChanged
     * and onMapClick both overwrite it.
     */
    private var selectedLatLng = LatLng(0.0, 0.0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selectlocation)
        findViewById<TextView>(R.id.titlebar_text).setText("")
        findViewById<TextView>(R.id.selectlocation_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.selectlocation_address).visibility = View.INVISIBLE

        setupSaveButton()

        geocodeSearch = GeocodeSearch(this)

        // The MapView gets the saved state here whether or not permission is granted yet, because
        // initMap may run later and reads its map.
        findViewById<MapView>(R.id.selectlocation_map).onCreate(savedInstanceState)
        // initMap runs only once permission is confirmed, either here or from onPermissionResult;
        // until then aMap and locationClient stay uninitialised, which is why onDestroy checks
        // locationClient first.
        if (permissionManager().checkPermission(permissionManager().getLocationRequestCode())) {
            initMap()
        } else {
            permissionManager().requestPermission(permissionManager().getLocationRequestCode())
        }
    }

    // The location client ends with the screen, fix or not, and the map view with it
    override fun onDestroy() {
        if (::locationClient.isInitialized) locationClient.onDestroy()
        findViewById<MapView>(R.id.selectlocation_map).onDestroy()
        super.onDestroy()
    }

    private fun setupSaveButton() {
        // Coroutine click listener: hands the chosen coordinates back to the caller
        findViewById<TextView>(R.id.selectlocation_save).onClick {
            val resultIntent = Intent()
            // The caller must read both values as Doubles under these exact key strings.
            resultIntent.putExtra("SelectLocationActivity::lalongResult::lat", selectedLatLng.latitude)
            resultIntent.putExtra("SelectLocationActivity::lalongResult::lng", selectedLatLng.longitude)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun initMap() {
        geocodeSearch.setOnGeocodeSearchListener(this)

        aMap = findViewById<MapView>(R.id.selectlocation_map).map
        val uiSettings = aMap.uiSettings
        uiSettings.isMyLocationButtonEnabled = true
        aMap.myLocationStyle = MyLocationStyle().myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW)
        aMap.isMyLocationEnabled = true
        aMap.setOnMapClickListener(this)

        locationClient = AMapLocationClient(this)

        val locationOption = AMapLocationClientOption().apply {
            setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            // With a 2000 ms interval the client reports every two seconds until onLocationChanged
            // stops it.
            setInterval(2000L)
        }
        locationClient.setLocationOption(locationOption)
        locationClient.setLocationListener(this)
        locationClient.startLocation()
    }

    override fun onPermissionResult(requestCode: Int, isAgreeAll: Boolean) {
        // Only a fully granted location request leads to initMap; another request code or any
        // refusal takes the dialog branch instead.
        if (requestCode == permissionManager().getLocationRequestCode() && isAgreeAll) {
            initMap()
        } else {
            MessageDialogs.showDialogWillFinish(this@SelectLocationActivity, "", "")
        }
    }

    override fun onRegeocodeSearched(regecodeResult: RegeocodeResult?, i: Int) {
        // A null result leaves the address label unchanged; the status code i is not checked.
        regecodeResult?.let {
            findViewById<TextView>(R.id.selectlocation_address).text = it.regeocodeAddress.formatAddress
        }
    }

    override fun onGeocodeSearched(geocodeResult: GeocodeResult?, i: Int) {

    }

    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        aMapLocation?.let {
            // A non-zero errorCode is ignored, so the client keeps polling until a fix succeeds.
            if (it.errorCode == 0) {
                // Stopping on the first good fix keeps later updates from moving the camera or
                // overwriting a point the user then taps.
                locationClient.stopLocation()
                selectedLatLng = LatLng(it.latitude, it.longitude)
                // A fix of exactly (0.0, 0.0) is still stored, but the labels stay hidden and the
                // camera does not move.
                if (it.latitude == 0.0 && it.longitude == 0.0) {
                    showMessage("")
                    return@let
                }
                findViewById<TextView>(R.id.selectlocation_msg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.selectlocation_address).visibility = View.VISIBLE
                findViewById<TextView>(R.id.selectlocation_msg).text = "经纬度坐标：${it.latitude}:${it.longitude}"
                findViewById<TextView>(R.id.selectlocation_address).text = it.address

                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 20.0f))
            }
        }
    }

    override fun onMapClick(latLng: LatLng?) {
        latLng?.let {
            selectedLatLng = latLng
            // clear() removes the earlier marker so only one pin shows; the address label is
            // hidden because it described the earlier point.
            aMap.clear()
            aMap.addMarker(MarkerOptions().position(latLng))
            // If no fix has arrived yet, this label is still invisible, since only
            // onLocationChanged makes it visible.
            findViewById<TextView>(R.id.selectlocation_msg).text = "经纬度坐标：${latLng.latitude}:${latLng.longitude}"
            findViewById<TextView>(R.id.selectlocation_address).visibility = View.INVISIBLE
        }
    }

    companion object {
    }
}
