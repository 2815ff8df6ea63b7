// Stand-in for BGAQRCode-Android's core.BarcodeType: which codes a QRCodeView looks for.
package cn.bingoogolapple.qrcode.core;

public enum BarcodeType {
    /** every format zxing reads */
    ALL,
    /** QR code, EAN-13, UPC-A and Code 128 */
    HIGH_FREQUENCY
}
