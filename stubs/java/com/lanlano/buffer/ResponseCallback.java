// Stands in for the HTTP helper's callback type: a JSON reply (null on failure) and a detail string.
package com.lanlano.buffer;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject response, String detail);
}
