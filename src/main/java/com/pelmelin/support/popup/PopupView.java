/*
 * Contract for showing a popup by tag, with mask, offset and cancel options.
 */
package com.pelmelin.support.popup;

public interface PopupView {

    void showPopup(String tag, int mode, boolean showMask, int offsetX, int offsetY, boolean cancelable);

}
