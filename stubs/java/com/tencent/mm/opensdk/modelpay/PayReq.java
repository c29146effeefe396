// Stand-in for the WeChat Open SDK (com.tencent.mm.opensdk): own code, written from the app's calls;
// not the vendor's code. A payment order handed to WeChat; the stand-in never pays it
// (see WXApiImplStandIn.lastPayReq).
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
	public String extData;
}
