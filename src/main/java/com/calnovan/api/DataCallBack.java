package com.calnovan.api;

import org.json.JSONObject;

/**
 * Receives a server answer on the UI thread: {"data": ...} or {"error": ...}, never null.
 */
public interface DataCallBack {
    void responseData(JSONObject jsonObj);
}
