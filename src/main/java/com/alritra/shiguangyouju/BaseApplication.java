package com.alritra.shiguangyouju;

import android.app.Application;

import com.alritra.shiguangyouju.m.UserInfoEntity;

/**
 * The application. M_USER_INFO is the logged-in user every screen reads; its fields stay null
 * (and jifen 0) until a login screen fills them.
 */
public class BaseApplication extends Application {
	public static UserInfoEntity M_USER_INFO = new UserInfoEntity();
}
