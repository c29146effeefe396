package com.alritra.shiguangyouju.wxapi;

/**
 * The WeChat pay ids that WebPayActivity and WishWallActivity put into a PayReq. The app id is
 * the same one WXEntryActivity registers.
 */
public class WXPayEntryActivity {
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_MCHID = "YOUR_WX_MCHID";
}
