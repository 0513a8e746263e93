package com.draveto.module.smartapp.style.defaultstyle.user.wechat;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import lib.module.core.app.config.AppConfig;

import app.constants.WechatConfig;

import com.draveto.module.smartapp.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	public static final String TAG = WXPayEntryActivity.class.getSimpleName();
	public IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(getApplicationContext(), null);
		api.registerApp(WechatConfig.appId);
		try {
			Intent intent = getIntent();
			// An exception here is printed and the activity stays open, since only onResp finishes
			// it.
			api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() in step with the latest intent the SDK was handed.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		if (baseReq instanceof PayReq) {
			PayReq req = (PayReq) baseReq;
			if (AppConfig.getInstance().isDebug()) {
				Log.d(TAG, "WeChatPay onResp,  resp: " + new Gson().toJson(req));
			}
		}
	}

	@Override
	public void onResp(BaseResp baseResp) {
		switch (baseResp.getType()) {
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				PayResp payResp = ((PayResp) baseResp);
				switch (baseResp.errCode) {
					case BaseResp.ErrCode.ERR_OK:
						// The broadcast carries no result data; receivers learn only that a
						// payment succeeded.
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.draveto.module.smartapp.ACTION_WECHAT_PAY_STATUS_CHANGED"));
						break;
					case BaseResp.ErrCode.ERR_USER_CANCEL:
						if (AppConfig.getInstance().isDebug()) {
							Log.d(TAG, "WeChatPay onResp,  user canceled");
						}
						break;
					case BaseResp.ErrCode.ERR_COMM:
						if (AppConfig.getInstance().isDebug()) {
							Log.d(TAG, "WeChatPay onResp,  resp: " + new Gson().toJson(payResp));
						}
						break;
				}
				break;
		}
		// Runs for every response type and error code, so the activity always closes once the SDK
		// answers.
		finish();
	}
}
