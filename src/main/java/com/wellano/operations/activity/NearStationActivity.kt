/*
 * Shows a map with the user's position and a marker for each warehouse, and opens a warehouse's
 * detail screen when its marker is tapped. Map setup runs only once the permission check passes,
 * either at creation or in the permission callback; a refusal shows a dialog that finishes the
 * screen. Setup starts a location client whose first successful fix centres the camera and stops
 * it, then loads the warehouses. Each marker's snippet holds its warehouse id, which links a
 * tapped marker back to the loaded list.
 */
package com.wellano.operations.activity

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.os.Bundle
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.wellano.operations.R
import com.wellano.operations.api.WarehouseCallbacks
import com.wellano.operations.api2.WarehouseApi
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.warehouse.Warehouse
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_nearstation.*
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class NearStationActivity : OperatorActivity(), AMapLocationListener, AMap.OnMarkerClickListener {
    
    
    /**
     * Both are assigned only in initMap, so any code that touches them must run after permission
     * is granted.
     */
    private lateinit var amap : AMap
    private lateinit var amaplocationClient : AMapLocationClient
    private val warehouseManager : WarehouseApi = WarehouseApi.getInstance()
    /**
     * Filled when the warehouse list loads and searched by id when a marker is tapped.
     */
    private val warehouses = ArrayList<Warehouse>()
    
    
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearstation)
        titlebar_text.text = ""
        // Forwarded before the permission branch so the map view is created even if the map itself
        // is never set up.
        nearstation_map.onCreate(savedInstanceState)
        if (permissionManager().isGranted(permissionManager().requestCode())) {
            initMap()
        } else {
            permissionManager().requestPermission(permissionManager().requestCode())
        }
    }
    
    // The map view follows the screen's life; the location client ends with it, fix or not
    override fun onResume() {
        super.onResume()
        nearstation_map.onResume()
    }

    override fun onPause() {
        nearstation_map.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The client exists only if initMap ran; without this check an unset lateinit would throw
        // when permission was refused.
        if (::amaplocationClient.isInitialized) amaplocationClient.onDestroy()
        nearstation_map.onDestroy()
        super.onDestroy()
    }

    private fun loadWarehouses() {
        warehouseManager.loadWarehouseList("0", "1", "9999", object : WarehouseCallbacks.WarehouseListListener {
            override fun onGetWarehouseListResult(list : ArrayList<Warehouse>) {
                warehouses.clear()
                warehouses.addAll(list)
                list.forEach {
                    val markerOption = MarkerOptions()
                    // Expects two comma-separated numbers, the first used as latitude and the
                    // second as longitude, so "30.5,114.3" gives LatLng(30.5, 114.3); a value with
                    // no comma or with non-numeric text throws.
                    val longandlat = it.longandlat.split(",")
                    markerOption.position(LatLng(longandlat[0].toDouble(), longandlat[1].toDouble()))
                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                            .decodeResource(resources, R.mipmap.ic_cangku1)))
                    // Stores the warehouse id so onMarkerClick can find the matching entry in
                    // warehouses.
                    markerOption.snippet(it.id)
                    amap.addMarker(markerOption)
                }
            }
        })
    }
    
    override fun onMarkerClick(marker : Marker) : Boolean {
        // A marker whose id matches no loaded warehouse opens nothing; a match starts the detail
        // screen with that warehouse under request code 134.
        warehouses.firstOrNull{
            it.id == marker.snippet
        }?.let{
            startActivityForResult<WareHouseActivity>(134, "WareHouseActivity::Warehouse" to it)
        }
        // Returning true marks the tap as handled, so the map skips its own default marker
        // behaviour.
        return true
    }
    
    private fun initMap() {
        amap = nearstation_map.map
        amap.uiSettings.setMyLocationButtonEnabled(true)
        val locationStyle = MyLocationStyle()
        locationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_SHOW)
        amap.myLocationStyle = locationStyle
        amap.setMyLocationEnabled(true)
        amaplocationClient = AMapLocationClient(this)
        val clientOption = AMapLocationClientOption()
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        // Asks for a fix every 2000 ms; later fixes arrive only until the first successful one
        // stops the client.
        clientOption.setInterval(2000)
        amaplocationClient.setLocationOption(clientOption)
        amaplocationClient.setLocationListener(this)
        amaplocationClient.startLocation()
        amap.setOnMarkerClickListener(this)
        loadWarehouses()
    }
    
    override fun onPermissionResult(requestCode : Int, granted : Boolean) {
        // A different request code or a denial both end in the dialog that finishes the activity.
        if (requestCode == permissionManager().requestCode() && granted) {
            initMap()
        } else {
            MessageDialogs.showDialogAndFinish(this, "", "")
        }
    }
    
    override fun onLocationChanged(location : AMapLocation?) {
        // 定位回调监听
        if (location != null) {
            val errorCode = location.errorCode
            // Stopping on the first successful fix moves the camera once, to zoom level 10,
            // instead of following the user on every interval.
            if (errorCode == 0) {
                // 定位成功回调信息
                amaplocationClient.stopLocation()
                amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10f))//CameraUpdateFactory接口，修改地图状态的 - 设置地图中心点位置
            }
        }
    }
}
