package com.bratebex.castscreen.recommendapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import lib.smart.app.config.ConfigProvider;

import com.draveto.module.smartapp.app.QXActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RemoteCpaManager {
    public static final String PACKAGE_NAME_SET = "PACKAGE_NAME_SET";
    public static final String OPEN_APP_AFTER_INSTALLED = "OPEN_APP_AFTER_INSTALLED";

    private static final RemoteCpaManager ourInstance = new RemoteCpaManager();

    public static RemoteCpaManager getInstance() {
        return ourInstance;
    }

    private RemoteCpaManager() {
    }

    /**
     * 获取服务端的配置
     *
     * @param context 上下文
     * @return 服务端保存的配置
     */
    public RecommendAppModel getRemoteAppConfig(Context context) {

        // An absent or empty cpa_config yields null and leaves the stored preferences as they
        // were.
        String json = ConfigProvider.getConfig(context, "cpa_config");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            LogUtils.i("mainactivity", "getRemoteAppConfig:" + json);
            RecommendAppModel recommendAppModel = GsonUtils.fromJson(json, RecommendAppModel.class);
            StringBuilder stringBuilder = new StringBuilder();
            // Each name gets its own pipes, so list [a.b, c.d] becomes "|a.b||c.d|"; the receiver
            // searches for "|c.d|", which cannot match a longer name such as xc.d. A missing
            // app_list throws here and the catch returns null before anything is stored.
            for (RecommendAppModel.AppListBean listBean : recommendAppModel.getApp_list()) {
                stringBuilder.append("|");
                stringBuilder.append(listBean.getPackage_name());
                stringBuilder.append("|");
            }
            SPUtils.getInstance().put(PACKAGE_NAME_SET, stringBuilder.toString());
            SPUtils.getInstance().put(OPEN_APP_AFTER_INSTALLED,
                    recommendAppModel.getOpen_app_after_installed());
            return recommendAppModel;
        } catch (Exception e) {
            return null;
        }
    }

    private WeakReference<QXActivity> reference;
    private InstallAppReceiver receiver;
    /**
     * Static, so only one registration exists per process, whichever activity made it.
     */
    public static boolean isRegister = false;

    /**
     * 注册广播，如果已经注册，则不会重新注册
     *
     * @param activity 注册广播的activity
     */
    public void registerReceiver(QXActivity activity) {
        if (isRegister) {
            return;
        }
        isRegister = true;
        // The activity is held weakly; once it is collected, reference.get() returns null and the
        // receiver skips the install event report.
        reference = new WeakReference<>(activity);
        receiver = new InstallAppReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package: URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        if (reference.get() != null) {
            reference.get().registerReceiver(receiver, filter);
        }
    }

    /**
     * 取消监听
     *
     * @param context 上下文
     */
    public void unRegisterReceiver(Context context) {
        if (!isRegister) {
            return;
        }
        // Cleared before unregistering, so even a failed call leaves the manager ready to register
        // again.
        isRegister = false;
        try {
            // Must be the same context that registered; otherwise Android throws
            // IllegalArgumentException, which is logged below.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            //防止未注册即解注册
            LogUtils.w("cpatest", e.getMessage());
        }
    }

    // 安装广播接收器
    public static class InstallAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取广播Action
            String action = intent.getAction();

            // 安装
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Uri uri = intent.getData();
                // For a package: URI the scheme-specific part is the package name itself, e.g.
                // package:com.example.app gives com.example.app.
                String packageName = uri != null ? uri.getEncodedSchemeSpecificPart() : "";
                // Defaults to false when getRemoteAppConfig has never stored the switch.
                boolean openApp = SPUtils.getInstance().getBoolean(OPEN_APP_AFTER_INSTALLED);
                //是否为推荐列表中的应用
                if (SPUtils.getInstance().getString(PACKAGE_NAME_SET).contains("|" + packageName + "|")) {
                    WeakReference<QXActivity> activityReference =
                            RemoteCpaManager.getInstance().reference;
                    //信息埋点
                    if (activityReference != null && activityReference.get() != null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("pack_name", packageName);
                        activityReference.get().reportEvent("um_event_cpa_install",
                                params);
                    }
                    //安装完成后是否直接打开应用（开关控制）
                    if (openApp && !TextUtils.isEmpty(packageName)) {
                        PackageManager packageManager = context.getPackageManager();
                        Intent open = packageManager.getLaunchIntentForPackage(packageName);
                        // A package with no launcher activity has nothing to open.
                        if (open != null) {
                            context.startActivity(open);
                        }
                    }
                }

                LogUtils.i("InstallAppReceiver", "安装成功：" + packageName);
            }
            else {
                LogUtils.i("InstallAppReceiver", "receive：" + action);
            }
        }
    }

    /**
     * 检测app是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     * @return true为安装，false为未安装
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            // Flags 0 asks only for basic package info; NameNotFoundException means the package is
            // absent, so the method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }
}
