/*
 * Parses a server reply, given as a JSON string or an already parsed object, into an integer
 * status and an optional message. Parse failures are logged rather than thrown.
 */
package com.wellano.operations.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回状态
 */

public class ResultBody {
    private int status;
    private String msg;

    public ResultBody(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            init(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public ResultBody(JSONObject jsonObject) {
        try {
            init(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "status" key throws, and both constructors catch that, leaving status at 0. A
     * missing "msg" key leaves msg null.
     */
    private void init(JSONObject jsonObject) throws JSONException {
        status = jsonObject.getInt("status");
        if (jsonObject.has("msg")) {
            msg = jsonObject.getString("msg");
        }
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
