/*
 * Exposes feature switches and web page addresses read from the extern data of the cached update
 * info. Each accessor fetches that map again on every call, so newer cached update info takes
 * effect at once, and missing keys fall back to defaults instead of failing.
 */
package com.wellano.operations.model.update;

import java.util.Map;

public class RuntimeSetting {

    /**
     * Each constant is looked up verbatim as a key in the extern map.
     */
    public static final String KEY_BLOCKKILOMETRE = "BlockKilometre";
    public static final String KEY_WEBVIEW_ABOUT = "WebView::About";
    public static final String KEY_WEBVIEW_ABOUT_VERSION = "WebView::About::Version";
    public static final String KEY_WEBVIEW_CUSTOMER = "WebView::Customer";
    public static final String KEY_WEBVIEW_INVOICE = "WebView::Invoice";
    public static final String KEY_WEBVIEW_CONSULTING = "WebView::Consulting";
    public static final String KEY_WEBVIEW_ABOUT_CONTACT = "WebView::About::Contact";
    public static final String KEY_WEBVIEW_ABOUT_LAW = "WebView::About::Law";
    public static final String KEY_WEBVIEW_USERAGREEMENT = "WebView::UserAgreement";

    private static final Map<String, String> getExternMap(){
        // Built from the cached update info; before the first update check nothing is configured.
        UpdateApplication application = UpdateApplication.Companion.getInstance();
        return application == null ? new java.util.HashMap<String, String>() : application.getExtern().getExternData();
    }

    /**
     * 是否屏蔽公里数，未配置时默认屏蔽
     */
    public static final boolean isBlockKilometre(){
        // An absent key means blocked; a present value blocks only when it is exactly "true", so
        // "false" or "TRUE" both unblock.
        if(getExternMap().containsKey(KEY_BLOCKKILOMETRE)){
            String value = getExternMap().get(KEY_BLOCKKILOMETRE);
            return value.equals("true");
        }
        return true;
    }

    /**
     * Pass one of the WebView key constants; an absent key yields "" rather than null, so callers
     * must treat an empty string as not configured.
     */
    public static final String getWebViewAddress(String KEY){
        if(getExternMap().containsKey(KEY)){
            return getExternMap().get(KEY);
        }
        return "";
    }
}
