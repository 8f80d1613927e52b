package com.lanlano.buffer;

import org.json.JSONObject;

/** The callback of the add-on's HTTP helper (UiHelper.fetchAsync): a JSON reply (null on failure) and a detail string. */
public interface ResponseCallback {
    void onResponse(JSONObject response, String detail);
}
