/*
 * Scans a barcode or QR code, either live from the camera or from an image the user picks, and
 * returns the decoded text to the launching screen. A title and a message taken from the launch
 * intent are shown above the preview. Scanning starts after camera permission is confirmed, and
 * again in every onResume; onPause stops the camera and hides the scan frame. The ZBarView reports
 * a decoded value through onScanQRCodeSuccess, which sets RESULT_OK with the text under KEY_RESULT
 * and closes the activity.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zbar.ZBarView
import com.wellano.operations.R
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.executor.ExecutorProvider
import com.pelmelin.support.permission.PathUtils
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions(translucent = true, color = Color.BLACK)
class QrcodeActivity : OperatorActivity(), QRCodeView.Delegate {
	private var title = ""

	private var msg = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// On API 19 and 20 only the translucent status flag takes effect; from API 21 it is
		// cleared again below and replaced by transparent bar colours.
		if (Build.VERSION.SDK_INT >= 19) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
		}
		if (Build.VERSION.SDK_INT >= 21) {
			// Lay the content out behind fully transparent status and navigation bars
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
			val decorView: View = window.decorView
			val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
			decorView.systemUiVisibility = option
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = Color.TRANSPARENT
			window.navigationBarColor = Color.TRANSPARENT
		}

		setContentView(R.layout.activity_qrcode)

		// This must run before initViews, because initViews copies title and msg into their
		// TextViews once and never again.
		loadTitleAndMsg(savedInstanceState)

		initViews()

		checkPermissionAndScan()
	}

	private fun loadTitleAndMsg(savedInstanceState: Bundle?) {
		savedInstanceState?.let {
			// Saved-state values are read first, and the launching intent's extras below then
			// overwrite them, so the intent values are the ones that end up shown.
			title = it.getString(KEY_TITLE) ?: title
			msg = it.getString(KEY_MSG) ?: msg
		}

		intent?.let {
			title = it.getStringExtra(KEY_TITLE)
			msg = it.getStringExtra(KEY_MSG)
		}
	}

	private fun checkPermissionAndScan() {
		// If permission is missing, only a request is made here; scanning then starts from
		// onPermissionResult once it is granted.
		if (permissionHelper().hasPermission(permissionHelper().cameraPermissionCode())) {
			startScanning()
		} else {
			permissionHelper().requestPermission(permissionHelper().cameraPermissionCode())
		}
	}

	private fun startScanning() {
		// Starts decoding, limits it to the high-frequency barcode set, shows the scan frame and
		// opens the camera; decoded text reaches this activity through the delegate set in
		// initViews.
		findViewById<ZBarView>(R.id.qrcode_capturepreview).startSpot()
		findViewById<ZBarView>(R.id.qrcode_capturepreview).setType(BarcodeType.HIGH_FREQUENCY, null)
		findViewById<ZBarView>(R.id.qrcode_capturepreview).showScanRect()
		findViewById<ZBarView>(R.id.qrcode_capturepreview).startCamera()
	}

	private fun initViews() {
		findViewById<TextView>(R.id.qrcode_title)
				.apply { text = title }

		findViewById<TextView>(R.id.qrcode_msg)
				.apply { text = msg }

		findViewById<ZBarView>(R.id.qrcode_capturepreview)
				.apply { setDelegate(this@QrcodeActivity) }

		findViewById<TextView>(R.id.qrcode_openOnFile)
				.onClick {
					pickImage(null)
				}

		// Toggles the flashlight; the selected state mirrors whether it is on
		findViewById<ImageView>(R.id.qrcode_light)
				.onClick {
					// The selected state is read before it is flipped, so each tap switches both
					// the icon and the flashlight to the opposite state.
					if (findViewById<ImageView>(R.id.qrcode_light).isSelected) {
						findViewById<ImageView>(R.id.qrcode_light).isSelected = false
						findViewById<ZBarView>(R.id.qrcode_capturepreview).closeFlashlight()
					} else {
						findViewById<ImageView>(R.id.qrcode_light).isSelected = true
						findViewById<ZBarView>(R.id.qrcode_capturepreview).openFlashlight()
					}
				}
	}

	override fun onImageResult(requestCode: Int, uri: Uri) {
		// The file path lookup and the bitmap decode run on the executor's runner, and the result
		// is handed to the preview's decodeQRCode, which reports back through the same delegate as
		// camera scans.
		ExecutorProvider.getRunner().execute(Runnable {
			val path = PathUtils.getPath(this, uri)
			val bitmap = BitmapFactory.decodeFile(path)
			findViewById<ZBarView>(R.id.qrcode_capturepreview)
					.decodeQRCode(bitmap)
		})
	}

	override fun onPermissionResult(requestCode: Int, granted: Boolean) {
		// Only the camera request code is handled; a denial closes the screen, and any other
		// request code is ignored.
		if (requestCode == permissionHelper().cameraPermissionCode() && granted) {
			startScanning()
		} else if (requestCode == permissionHelper().cameraPermissionCode()) {
			finish()
		}
	}

	override fun onScanQRCodeSuccess(result: String) {
		val intent = Intent()
		intent.putExtra(KEY_RESULT, result)
		setResult(Activity.RESULT_OK, intent)
		finish()
	}

	override fun onScanQRCodeOpenCameraError() {

	}

	/**
	 * Scanning restarts on each resume, including after coming back from the image picker, because
	 * onPause stops the camera.
	 */
	override fun onResume() {
		super.onResume()
		startScanning()
	}

	override fun onPause() {
		super.onPause()
		findViewById<ZBarView>(R.id.qrcode_capturepreview).stopCamera()
		findViewById<ZBarView>(R.id.qrcode_capturepreview).hiddenScanRect()
	}

	override fun onDestroy() {
		// The preview is released before the activity's own teardown.
		findViewById<ZBarView>(R.id.qrcode_capturepreview).onDestroy()
		super.onDestroy()
	}

	companion object {
		/**
		 * These keys serve both as intent extras and as saved-state keys.
		 */
		const val KEY_TITLE = "QrcodeActivity::title"
		const val KEY_MSG = "QrcodeActivity::msg"
		const val KEY_RESULT = "QrcodeActivity::result"
	}
}
