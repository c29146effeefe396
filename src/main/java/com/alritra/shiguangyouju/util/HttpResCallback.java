/*
 * Callback contract that receives a response as a single String.
 */
package com.alritra.shiguangyouju.util;

public interface HttpResCallback {
    public void onRespose(String response);
}
