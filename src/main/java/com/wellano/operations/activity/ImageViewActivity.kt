/*
 * Shows one image full screen from either a string path or a Uri. The choice depends on an int
 * passed under IMAGE_TYPE. loadImage reads the source from the saved state and then from the
 * launching intent, and passes it to the base activity's loadImage or loadUri along with
 * zoomimage_image.
 */
package com.wellano.operations.activity

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import com.wellano.operations.R
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_zoomimage.*

@ActivityOptions(
    statusBarColor = Color.BLACK,
    lightStatusBar = false
)
class ImageViewActivity : OperatorActivity() {

    /**
     * 图片来源
     */
    private var imageUri: Uri? = null
    private var imagePath: String? = null
    private var imageType = 0

    /**
     * 生成
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoomimage)

        loadImage(savedInstanceState)
    }

    /**
     * 加载图片
     */
    private fun loadImage(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Type 0 means GLIDE_PATH holds a String path. Any other value means it holds a
            // Parcelable Uri.
            imageType = savedInstanceState.getInt(IMAGE_TYPE)
            if (imageType == 0) {
                imagePath = savedInstanceState.getString(GLIDE_PATH)
            } else {
                imageUri = savedInstanceState.getParcelable(GLIDE_PATH)
            }
        }

        // The intent is read after the saved state, so its values win when both are present. A
        // missing IMAGE_TYPE extra defaults to 0, which means a path.
        if (intent != null) {
            imageType = intent.getIntExtra(IMAGE_TYPE, 0)
            if (imageType == 0) {
                imagePath = intent.getStringExtra(GLIDE_PATH)
            } else {
                imageUri = intent.getParcelableExtra(GLIDE_PATH)
            }
        }

        if (imageType == 0) {
            loadImage(imagePath!!, zoomimage_image)
        } else {
            loadUri(imageUri!!, zoomimage_image)
        }
    }

    /**
     * 附属类
     */
    companion object {
        /**
         * Callers put the image source under GLIDE_PATH and its kind under IMAGE_TYPE.
         */
        const val GLIDE_PATH = "ImageViewActivity::ImagePath"
        const val IMAGE_TYPE = "ImageViewActivity::Type"
    }
}
