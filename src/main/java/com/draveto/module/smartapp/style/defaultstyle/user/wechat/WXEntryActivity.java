package com.draveto.module.smartapp.style.defaultstyle.user.wechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import lib.module.core.app.config.AppConfig;

import app.constants.WechatConfig;

import com.draveto.module.smartapp.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	public static final String TAG = WXEntryActivity.class.getSimpleName();
	public IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(getApplicationContext(), null);
		api.registerApp(WechatConfig.appId);
		try {
			Intent intent = getIntent();
			// An exception here is printed and swallowed, and the activity stays open, since only
			// onResp calls finish.
			api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets the fallback getIntent() in onResp read the extras of
		// this newest intent rather than the launch one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		if (baseReq instanceof SendAuth.Req) {
			SendAuth.Req req = (SendAuth.Req) baseReq;
			if (AppConfig.getInstance().isDebug()) {
				Log.d(TAG, "WeChatPay onResp,  resp: " + new Gson().toJson(req));
			}
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.getType()) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp authResp = ((SendAuth.Resp) baseResp);
				Log.d("test", "resp.errCode:" + baseResp.errCode);
				switch (baseResp.errCode) {
					case BaseResp.ErrCode.ERR_OK:
						String code = authResp.code;
						// If the response object has no code, the raw intent extra is tried; when
						// both are empty no broadcast is sent and listeners hear nothing.
						if (TextUtils.isEmpty(code)) {
							code = getIntent().getStringExtra("_wxapi_sendauth_resp_token");
						}
						if (!TextUtils.isEmpty(code)) {
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.draveto.module.smartapp.ACTION_WECHAT_LOGIN_STATUS_CHANGED")
								.putExtra("extra_wechat_login_code", code));
						}
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						if (AppConfig.getInstance().isDebug()) {
							Log.d(TAG, "WeChatPay onResp,  user canceled");
						}
						break;
					case BaseResp.ErrCode.ERR_AUTH_DENIED:
						if (AppConfig.getInstance().isDebug()) {
							Log.d(TAG, "WeChatPay onResp,  resp: " + new Gson().toJson(authResp));
						}
						break;
				}
				break;
		}
		// Reached for every response type, including ones the switch ignores, so the activity
		// never outlives a response.
		finish();
	}

}
