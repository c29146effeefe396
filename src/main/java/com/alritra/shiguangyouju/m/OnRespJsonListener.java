/*
 * Callback contract whose one method takes no arguments and yields a JSONObject.
 */
package com.alritra.shiguangyouju.m;

import org.json.JSONObject;

public interface OnRespJsonListener {
    JSONObject OnResp();
}
