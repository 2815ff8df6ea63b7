/*
 * Sends image upload requests as form posts to the server address from RequestAddressManager and
 * hands the parsed reply to a JsonResultCallback. One instance is built when the class loads and
 * is reached through getInstance, and it shares one static HTTP client. uploadImageWithUrl picks
 * the endpoint from a numeric type through getUploadPath. uploadImage is the same call with an
 * empty url field, and uploadFaceImage posts straight to the type-0 path. Every outcome reaches
 * the callback: a well-formed reply gives its status and data.value, and anything else gives -1
 * with the raw text or the error message.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.JsonResultCallbacks;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;
import com.pelmelin.support.http.HttpClient;
import com.pelmelin.support.http.HttpManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传
 */
public class ImageUploader implements JsonResultCallbacks {

    private static final ImageUploader instance = new ImageUploader();
    /**
     * Read once when the class loads and used by every upload; being static final, it is never
     * replaced afterwards.
     */
    private static final HttpClient httpClient = HttpManager.getHttpClient();

    private ImageUploader() {}

    public static final ImageUploader getInstance() {
        return instance;
    }

    public void uploadFaceImage(final String imgUrl, final JsonResultCallbacks.JsonResultCallback callback) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/utils/uploadFaceImage.json";
            }

            @Override
            public RequestBody getBody() {
                // The url field is always sent empty here, so uploadFaceImage(x, cb) posts the
                // same form to the same path as uploadImage(0, x, cb).
                return new FormBody.Builder().add("imgUrl", imgUrl).add("url", "").build();
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int status, String json, Response response) {
                try {
                    // The reply must hold an object "data" with a string "value". If either is
                    // missing (an error reply), the callback gets -1 and the reply's text.
                    JSONObject object = new JSONObject(json);
                    JSONObject data = object.getJSONObject("data");
                    // The first argument is the server's own status from the reply, not the HTTP
                    // status passed to onSuccess. The third is the whole parsed reply, so callers
                    // can read fields other than data.value.
                    callback.onJsonResult(object.getInt("status"), data.getString("value"), object);
                } catch (JSONException e) {
                    TestErrorActivity.Companion.reportError(e);
                    e.printStackTrace();
                    // String.valueOf turns a null body into the text "null" instead of throwing a
                    // second time inside the catch.
                    callback.onJsonResult(-1, String.valueOf(json), new JSONObject());
                }
            }

            @Override
            public void onFailure(int status, String errorMsg, Response response) {
                callback.onJsonResult(-1, errorMsg, new JSONObject());
            }
        });
    }

    public void uploadImageWithUrl(final int type, final String imgUrl, final String url, final JsonResultCallbacks.JsonResultCallback callback) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public String getUrl() {
                // The path depends on type. For example, type 2 gives the base address plus
                // /utils/uploadOrderImage.json. A type outside 0 to 8 yields an empty path, so the
                // post goes to the bare base address.
                return RequestAddressManager.loadAddress() + getUploadPath(type);
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder().add("imgUrl", imgUrl).add("url", url).build();
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int status, String json, Response response) {
                try {
                    JSONObject object = new JSONObject(json);
                    JSONObject data = object.getJSONObject("data");
                    // Reply handling is identical to uploadFaceImage: the server status and
                    // data.value on success, or -1 and the raw text when parsing fails.
                    callback.onJsonResult(object.getInt("status"), data.getString("value"), object);
                } catch (JSONException e) {
                    TestErrorActivity.Companion.reportError(e);
                    e.printStackTrace();
                    callback.onJsonResult(-1, String.valueOf(json), new JSONObject());
                }
            }

            @Override
            public void onFailure(int status, String errorMsg, Response response) {
                callback.onJsonResult(-1, errorMsg, new JSONObject());
            }
        });
    }

    public void uploadImage(final int type, final String imgUrl, final JsonResultCallbacks.JsonResultCallback callback) {
        uploadImageWithUrl(type, imgUrl, "", callback);
    }

    /**
     * Maps each type from 0 to 8 to one fixed endpoint path. Any other value falls to default and
     * returns an empty string rather than throwing.
     */
    private String getUploadPath(int type) {
        StringBuilder builder = new StringBuilder();
        switch (type) {
            case 0:
                builder.append("/utils/uploadFaceImage.json");
                break;
            case 1:
                builder.append("/utils/uploadEQImage.json");
                break;
            case 2:
                builder.append("/utils/uploadOrderImage.json");
                break;
            case 3:
                builder.append("/utils/uploadNoticeImage.json");
                break;
            case 4:
                builder.append("/utils/uploadCarousel.json");
                break;
            case 5:
                builder.append("/utils/uploadPQImage.json");
                break;
            case 6:
                builder.append("/utils/uploadRepairBeginImage.json");
                break;
            case 7:
                builder.append("/utils/uploadRepairEndImage.json");
                break;
            case 8:
                builder.append("/utils/uploadOilImage.json");
                break;
            default:
                break;
        }
        return builder.toString();
    }
}
