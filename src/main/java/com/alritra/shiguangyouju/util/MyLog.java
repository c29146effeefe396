/*
 * Sends log messages to Log.e under a default or a given tag, but only when Constant.ISDEBUG is
 * true; otherwise both calls do nothing.
 */
package com.alritra.shiguangyouju.util;

import android.util.Log;

import com.alritra.shiguangyouju.m.Constant;

public class MyLog {
    public static void Write(String message){
        Write("shiguangyouju",message);
    }
    public static void Write(String tag,String message){
        // ISDEBUG is a compile-time constant, so with it false the Log call never runs in this
        // build.
        if(Constant.ISDEBUG)
        Log.e(tag, message);
    }
}
