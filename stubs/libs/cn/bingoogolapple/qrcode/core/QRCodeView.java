// Stand-in for BGAQRCode-Android's core.QRCodeView. The camera is a device, so the camera and
// spotting calls only keep their state and no frames arrive; decodeQRCode(Bitmap) really decodes
// a picked picture through zxing and reports the text to the delegate on the main thread.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public abstract class QRCodeView extends FrameLayout {
    private Delegate delegate;
    private Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    protected boolean cameraOn, spotting, scanRectShown, flashlightOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(BarcodeType.ALL, null);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** A non-null hint map is used as given; otherwise the hints follow the type. */
    public void setType(BarcodeType type, Map<DecodeHintType, Object> hintMap) {
        hints = new EnumMap<>(DecodeHintType.class);
        if (hintMap != null) {
            hints.putAll(hintMap);
            return;
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        if (type == BarcodeType.HIGH_FREQUENCY) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
                    BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.CODE_128));
        }
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = spotting = flashlightOn = false;
    }

    public void startSpot() {
        cameraOn = spotting = true;
    }

    public void showScanRect() {
        scanRectShown = true;
    }

    public void hiddenScanRect() {
        scanRectShown = false;
    }

    public void openFlashlight() {
        flashlightOn = cameraOn;
    }

    public void closeFlashlight() {
        flashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /**
     * Decodes the picture (any thread); a code found is reported through the delegate. zxing's
     * finder search misses some pictures that are a code alone: those are read again as such.
     */
    public void decodeQRCode(Bitmap bitmap) {
        if (bitmap == null) return;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> pure = new EnumMap<>(hints);
        pure.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        String found = null;
        for (Map<DecodeHintType, Object> tried : Arrays.asList(hints, pure)) {
            try {
                found = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(w, h, pixels))), tried).getText();
                break;
            } catch (Exception notFound) {
            }
        }
        if (found == null) return;
        final String text = found;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (delegate != null) delegate.onScanQRCodeSuccess(text);
        });
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }
}
