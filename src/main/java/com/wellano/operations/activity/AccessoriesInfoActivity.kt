/*
 * Shows the read-only details of one accessory passed in by the list screen. onCreate restores the
 * accessory from saved state or the intent, then copies its fields into the layout's text views.
 * The accessory must be present, since showAccessoryInfo dereferences it with !!.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.equipment.Accessories
import com.pelmelin.support.activity.V1.ActivityOptions

@ActivityOptions
class AccessoriesInfoActivity : OperatorActivity() {

    private var accessories: Accessories? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessoriesinfo)
        findViewById<TextView>(R.id.titlebar_text).text = ""
        loadArguments(savedInstanceState)
        showAccessoryInfo()
    }

    private fun showAccessoryInfo() {
        // Each TextView gets one field as it is, with no formatting or fallback applied here.
        accessories!!.let {
            findViewById<TextView>(R.id.accessoriesinfo_pinpai).text = it.brandName
            findViewById<TextView>(R.id.accessoriesinfo_peijian).text = it.name
            findViewById<TextView>(R.id.accessoriesinfo_peijianbianhao).text = it.code
            findViewById<TextView>(R.id.accessoriesinfo_shifoubaonei_text).text = it.sfbn
            findViewById<TextView>(R.id.accessoriesinfo_shengfengbaonei_text).text = it.sfsfwb
            findViewById<TextView>(R.id.accessoriesinfo_baoxiuqi_text).text = it.warrantyPeriod
        }
    }

    private fun loadArguments(bundle: Bundle?) {
        bundle?.let {
            accessories = it.getParcelable("AccessoriesInfoActivity::Accessories")
        }

        // Read after the bundle, so the intent's value is the one kept.
        intent?.let {
            accessories = it.getParcelableExtra<Accessories>("AccessoriesInfoActivity::Accessories")
        }
    }

    companion object {
    }
}
