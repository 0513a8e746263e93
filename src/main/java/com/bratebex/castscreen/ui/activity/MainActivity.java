/*
 * Main screen of a DLNA casting app. It finds renderers on the local network, lets the user pick
 * one, choose an image or video, and push it to that device through a local media server, while
 * also showing the Wi-Fi name, ads and promoted apps. onCreate wires things in a fixed order: the
 * view and device list, the network listener with its location permission request, then the cast
 * manager and media server, then the searching animation and ads. The selected renderer lives in
 * currentDevice, which the cast paths read and the remove and change buttons clear. Two
 * view-posted runnables drive the searching dots and the no-device fallback, and onRelease removes
 * them before tearing down the cast service, media server and listeners.
 */
package com.bratebex.castscreen.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.update.download.config.DownloadOptions;
import lib.update.download.listener.DownloadListener;
import lib.update.download.manager.DownloadManager;
import lib.update.download.utils.FileMd5Utils;
import lib.tools.common.util.ApkMd5Store;
import lib.tools.common.util.BackgroundExecutor;
import lib.tools.common.util.EventBusUtils;
import lib.tools.common.util.LogUtils;
import lib.tools.common.util.UrlKeyUtils;
import lib.module.base.ad.AdLoadListener;
import app.navigation.StatusBarUtils;
import app.cast.AppListAdapter;
import app.cast.AppListViewHolder;
import app.cast.CastUtils;
import app.cast.RewardAdCallback;
import lib.app.cast.databinding.MainBinding;
import shared.cast.app.mirror.MirrorCastHelper;
import lib.app.cast.engine.ImageEngine;
import lib.app.cast.device.adapter.CastDeviceAdapter;

import com.android.cast.dlna.core.ICast;
import com.android.cast.dlna.dmc.DLNACastManager;
import com.android.cast.dlna.dmc.control.ICastInterface;
import com.android.cast.dlna.dms.MediaServer;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;
import com.bratebex.castscreen.MyApp;
import com.bratebex.castscreen.R;
import com.bratebex.castscreen.base.BaseActivity;
import com.bratebex.castscreen.recommendapp.RecommendAppModel;
import com.bratebex.castscreen.recommendapp.RemoteCpaManager;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.TransportState;

public class MainActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Request code for the system location settings screen; onActivityResult matches it to refresh
     * the Wi-Fi name. Its value 4 is outside the 1 to 3 range that onActivityResult treats as cast
     * results.
     */
    private final int LOCATION_REQUEST_CODE = 4;
    /**
     * Request code for the EasyPermissions location request; onPermissionsGranted and
     * onPermissionsDenied act only when they receive this code.
     */
    private final int PERMISSION_REQUEST_CODE = 1111;
    private MainBinding binding;
    private CastDeviceAdapter deviceAdapter;
    /**
     * Renderer the user last selected. Null means no device is connected, which checkNotConnected
     * and onActivityResult test before casting.
     */
    private Device<?, ?, ?> currentDevice;
    /**
     * Text shown in the cast status label after a successful cast. It is taken from the second
     * element of the pair returned by CastUtils.createCastObject, and onSuccess replaces it with
     * fixed text when it is empty.
     */
    private String castUrl;
    /**
     * Local media server started in initCastManager. Its base URL goes into every cast object, so
     * the renderer can fetch the picked file from it, and its device is added to the cast manager.
     */
    private MediaServer mediaServer;
    /**
     * Posted on the device list with searchDelay. If it fires while the searching layout is still
     * visible, it swaps in the empty layout. onDeviceAdded and startSearch cancel it.
     */
    private Runnable emptyViewRunnable;
    /**
     * Self-reposting runnable that animates the searching label. The field is kept so the old
     * runnable can be removed before a new one starts, and again on release.
     */
    private Runnable dotsRunnable;
    /**
     * Search timeout in milliseconds, set to 30000 in onCreate. It is the delay for
     * emptyViewRunnable, and divided by 1000 (30) it is the search length in seconds passed to the
     * cast manager.
     */
    private long searchDelay;
    /**
     * Fetched lazily on the background thread the first time updateWifiName finds Wi-Fi connected.
     */
    private WifiManager wifiManager;

    /**
     * Media type chosen in openGallery (1 image, 2 video); the picker callback reads it when
     * building the cast object.
     */
    private int castType;
    /**
     * Bundle key under which firstLaunchHandled is saved and restored.
     */
    private String saveAdKey = "save_ad";
    /**
     * Becomes true once the launch interstitial has been requested and the reward flag reset.
     * Because it is saved in the instance state, recreating the activity does not repeat either
     * step.
     */
    private boolean firstLaunchHandled;
    /**
     * True only between onResume and onPause; showPendingAdIfReady shows an ad only while it is
     * set.
     */
    private boolean resumed;
    /**
     * Set when the launch interstitial finishes loading and cleared when it is shown, so one load
     * leads to at most one display.
     */
    private boolean adLoaded;
    /**
     * Kept so onRelease can unregister the same listener instance that initNetworkListener
     * registered.
     */
    private NetworkUtils.OnNetworkStatusChangedListener networkListener;

    /**
     * Returns true with no dialog below API 28, or when the GPS provider is on. Otherwise it shows
     * a dialog offering the location settings screen and returns false. The screen is opened for
     * result with LOCATION_REQUEST_CODE, so onActivityResult re-reads the Wi-Fi name when the user
     * comes back. If no activity can handle the intent, a toast is shown instead.
     */
    public boolean ensureLocationEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return true; // before 9, no need
        }

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing LocationManager counts the same as disabled GPS.
        boolean gpsEnabled = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsEnabled) {
            return true;
        }
        new AlertDialog.Builder(this).setMessage("获取WIFI名称需要打开位置信息")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, LOCATION_REQUEST_CODE);
                        } else {
                            ToastUtils.showShort("该设备不支持位置服务");
                        }
                    }
                }).setNegativeButton("取消", null).show();
        return false;
    }

    /**
     * Returns true and shows an alert when no renderer is selected, so callers stop early; false
     * means currentDevice is set.
     */
    private boolean checkNotConnected() {
        if (currentDevice == null) {
            new AlertDialog.Builder(this).setMessage("您还未连接投屏设备")
                    .setPositiveButton("确定", null)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Stores the type in castType and opens PictureSelector in single-select mode without the
     * camera. Type 2 filters to videos; type 1 and any other value filter to images. On a pick,
     * the first result's path becomes a Uri, then a cast object built with the media server's base
     * URL, and is cast to currentDevice. The outcome arrives in the CastEventListener registered
     * in initCastManager. Cancelling does nothing.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void openGallery(int type) {
        castType = type;
        int mimeType;
        if (type == 1) {
            mimeType = PictureMimeType.ofImage();
        } else if (type == 2) {
            mimeType = PictureMimeType.ofVideo();
        } else {
            mimeType = PictureMimeType.ofImage();
        }

        PictureSelector.create(MainActivity.this)
                .openGallery(mimeType)
                .isWeChatStyle(true)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(false)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(ImageEngine.getInstance())
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // 图片选择回调
                        Uri uri = Uri.parse(result.get(0).getPath());
                        // The callback reads the castType field, which holds the value set at the
                        // start of this openGallery call.
                        Pair<ICast, String> castObject = CastUtils.createCastObject(MainActivity.this,
                                castType, uri, mediaServer.getBaseUrl());
                        // The value stored here is what the cast onSuccess callback later puts in
                        // the status label.
                        castUrl = castObject.second;
                        LogUtils.info("DLNA", "uri:" + uri + ",CastObject uri:" + castObject.first.getUri());
                        DLNACastManager.getInstance().cast(currentDevice, castObject.first);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Clears the app-wide rewarded-ad flag; onCreate calls it only on the first launch, guarded by
     * firstLaunchHandled.
     */
    private void resetAdFlag() {
        MyApp.adRewarded = false;
        LogUtils.info("mainactivity", "重置激励广告标识符为false");
    }

    /**
     * deviceAdapter must already exist, because it is registered as the device-discovery listener,
     * so initView has to run first. The media server is started before its device is added to the
     * cast manager, and onRelease undoes these steps in reverse. The subscription listener hides
     * the status label when the renderer reports STOPPED. The action callbacks handle the cast,
     * play and stop results.
     */
    private void initCastManager() {
        DLNACastManager.getInstance().enableLog(true);
        DLNACastManager.getInstance().registerDeviceListener(deviceAdapter);
        DLNACastManager.getInstance().bindCastService(this);
        mediaServer = new MediaServer(this);
        mediaServer.start();
        DLNACastManager.getInstance().addMediaServer(mediaServer.getDevice());

        // 推送消息监听
        DLNACastManager.getInstance().registerSubscriptionListener(new ICastInterface.ISubscriptionListener() {
            @Override
            public void onSubscriptionTransportStateChanged(TransportState state) {
                LogUtils.info("action", "onSubscriptionTransportStateChanged" + state.getValue());
                // States are compared by their string value; every state other than STOPPED is
                // only logged.
                if (TransportState.STOPPED.getValue().equals(state.getValue())) {
                    // Posting to the label runs the view update on the UI thread, whatever thread
                    // delivers the subscription event.
                    binding.layoutDevice.tvCastStatus.post(new Runnable() {
                        @Override
                        public void run() {
                            binding.layoutDevice.tvCastStatus.setText("");
                            binding.layoutDevice.tvCastStatus.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // 投屏动作监听
        DLNACastManager.getInstance().registerActionCallbacks(new ICastInterface.CastEventListener() {
                    @Override
                    public void onSuccess(String data) {
                        LogUtils.info("action", "Cast onSuccess:" + data);
                        ToastUtils.showShort("投屏成功");
                        if (TextUtils.isEmpty(castUrl)) {
                            castUrl = "投屏成功";
                        }
                        binding.layoutDevice.tvCastStatus.setVisibility(View.VISIBLE);
                        binding.layoutDevice.tvCastStatus.setText(castUrl);
                        DLNACastManager.getInstance().play();
                    }

                    @Override
                    public void onFailed(String msg) {
                        LogUtils.error("action", "Cast Failed:" + msg);
                        ToastUtils.showShort("投屏失败");
                    }
                },
                new ICastInterface.PlayEventListener() {
                    @Override
                    public void onSuccess(Void result) {
                        LogUtils.info("action", "PlayEventListener:Play");
                    }

                    @Override
                    public void onFailed(String s) {
                        LogUtils.info("action", "PlayEventListener:onFailed");
                    }
                },
                new ICastInterface.StopEventListener() {
                    @Override
                    public void onSuccess(Void result) {
                        LogUtils.info("action", "registerActionCallbacks:Stop");
                    }

                    @Override
                    public void onFailed(String s) {
                        LogUtils.info("action", "StopEventListener onFailed:" + s);
                    }
                });
    }

    /**
     * On API 28 and above it asks for fine location through EasyPermissions with
     * PERMISSION_REQUEST_CODE. The answer comes back through onRequestPermissionsResult to
     * onPermissionsGranted or onPermissionsDenied, and both refresh the Wi-Fi name.
     */
    private void requestLocationPermission() {
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        EasyPermissions.requestPermissions(this,
                "获取WIFI名称需要位置权限", PERMISSION_REQUEST_CODE,
                permissions.toArray(new String[0]));
    }

    /**
     * When the ad loads, adLoaded is set and showPendingAdIfReady is tried. If the screen is
     * paused at that moment, the ad waits until onResume calls showPendingAdIfReady.
     */
    private void loadInterstitialAd() {
        // 加载首页插屏广告，加载完成且页面可见时展示
        getAd().loadInterstitial("ad_interstitial_homepage", new AdLoadListener() {
            @Override
            public void onAdLoaded(boolean loaded) {
                LogUtils.info("mainactivity", "广告加载完成");
                adLoaded = true;
                showPendingAdIfReady();
            }
        });
    }

    /**
     * Reads the remote promotion config. If the config is null or its show flag is false, the
     * section stays hidden and no receiver is registered. Otherwise it registers the
     * RemoteCpaManager receiver (removed in onRelease), shows the title and fills a horizontal
     * list with icons loaded by Glide. Tapping an item opens the app if it is installed; if not,
     * it logs an event and downloads the APK through DownloadManager.
     */
    private void initRecommendApps() {
        RecommendAppModel model = RemoteCpaManager.getInstance().getRemoteAppConfig(this);
        if (model == null || !model.getShow_download_ad()) {
            LogUtils.info("mainactivity", "已关闭推广APP");
            return;
        }

        RemoteCpaManager.getInstance().registerReceiver(this);
        binding.tvRecommendTitle.setText(model.getTitle());
        binding.layoutRecommend.setVisibility(View.VISIBLE);

        binding.rvRecommend.setLayoutManager(new LinearLayoutManager(this,
                RecyclerView.HORIZONTAL, false));
        AppListAdapter<RecommendAppModel.AppListBean> adapter = new AppListAdapter<RecommendAppModel.AppListBean>(
                this, model.getApp_list(),
                R.layout.item_recommend_app) {
            @Override
            public void convert(AppListViewHolder helper, RecommendAppModel.AppListBean item, int pos) {
                Glide.with(MainActivity.this)
                        .load(item.getIcon_url())
                        .into((ImageView) helper.getView(R.id.iv_ic_common_item));
            }
        };
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, AppListViewHolder viewHolder, int position) {
                // 点击过快不处理
                if (CastUtils.isFastClick()) {
                    return;
                }

                RecommendAppModel.AppListBean bean = adapter.getItem(position);
                if (bean == null) {
                    return;
                }

                // If the package is installed, its launcher intent is started instead of
                // downloading.
                if (RemoteCpaManager.checkAppInstalled(MainActivity.this, bean.getPackage_name())) {
                    // 检测是否安装了，安装的话，直接打开
                    Intent launchIntent = getPackageManager().
                            getLaunchIntentForPackage(bean.getPackage_name());
                    startActivity(launchIntent);
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("pack_name", bean.getPackage_name());
                    trackEventWithParams("um_event_cpa_dld", map);
                    // 否则直接下载推广的APP
                    String url = bean.getApk_url();
                    DownloadManager manager = DownloadManager.getInstance(MainActivity.this);
                    // A tap on the app that is already downloading is ignored. A different URL
                    // goes on to the setters below.
                    if (manager.isDownloading() && manager.getUrl().equals(url)) {
                        return;
                    }

                    // The file name and the md5 lookup both use this URL-derived key, which is the
                    // same key ApkDownloadCallback.onDownloaded saves the md5 under after a
                    // finished download.
                    String key = UrlKeyUtils.getKey(url);
                    String fileName = key + ".apk";
                    String md5 = ApkMd5Store.getInstance().getMd5(key);
                    LogUtils.info("mainactivity", "startDownload, key:" + key + ",apkMd5:" + md5);
                    ApkDownloadCallback callback = new ApkDownloadCallback(bean);

                    DownloadOptions options = new DownloadOptions();
                    // The notification is off, and the callback's start, progress and cancel
                    // methods are empty, so the only user feedback here is the failure toast.
                    options.setShowNotification(false);
                    options.setListener(callback);
                    manager.setFileName(fileName)
                            .setUrl(url)
                            .setMd5(md5)
                            .setIconRes(R.drawable.ic_download_notification)
                            .setOptions(options)
                            .start();
                }
            }
        });
        binding.rvRecommend.setAdapter(adapter);
    }

    /**
     * Static nested class, so it holds no reference to the activity. After a download it computes
     * the file's MD5 and stores it under the URL key, where the next tap in initRecommendApps
     * looks it up. A failure shows a toast; the other callbacks do nothing.
     */
    private static class ApkDownloadCallback implements DownloadListener {
        RecommendAppModel.AppListBean appBean;

        public ApkDownloadCallback(RecommendAppModel.AppListBean appBean) {
            this.appBean = appBean;
        }

        @Override
        public void onFailure(Exception e) {
            ToastUtils.showShort("下载出错，请重试");
        }

        @Override
        public void onDownloaded(File file) {
            String md5 = FileMd5Utils.getFileMd5(file);
            String key = UrlKeyUtils.getKey(appBean.getApk_url());
            ApkMd5Store.getInstance().saveMd5(key, md5);
            LogUtils.info("mainactivity", "done,key:" + key + ",apkMd5:" + md5);
        }

        @Override
        public void start() {
        }

        @Override
        public void onProgress(int cur, int total) {
        }

        @Override
        public void cancel() {

        }
    }

    /**
     * Requests read access to external storage through PermissionUtils. On grant, type 1 (image)
     * or type 2 (video) runs the reward-ad flow, then checks that a device is selected before
     * opening the gallery with the same type. Any other type does nothing, and so does a denial.
     * The rationale dialog either opens the app details settings or just closes; the shouldRequest
     * handle is not used.
     */
    private void requestStoragePermissionAndCast(int type) {
        PermissionUtils.permission(Manifest.permission.READ_EXTERNAL_STORAGE).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                if (type == 1) {
                    // onNotice only reports that the reward ad was shown; the cast flow continues
                    // in onResult.
                    CastUtils.showRewardAd(MainActivity.this, new RewardAdCallback<String>() {
                        @Override
                        public void onNotice(String s) {
                            CastUtils.reportEvent(MainActivity.this, "um_event_cast_photo", "CAST_SHOW_REWARD_AD");
                        }

                        @Override
                        public void onResult(String s) {
                            // The device check runs in onResult, after the reward-ad step. When no
                            // device is selected it reports a not-connected event instead of
                            // opening the gallery.
                            if (checkNotConnected()) {
                                CastUtils.reportEvent(MainActivity.this, "um_event_cast_photo", "CAST_NOT_CONNECT_DEVICE");
                                return;
                            }

                            CastUtils.reportEvent(MainActivity.this, "um_event_cast_photo", "CAST_SUCCESS");
                            openGallery(1);
                        }
                    });
                } else if (type == 2) {
                    CastUtils.showRewardAd(MainActivity.this, new RewardAdCallback<String>() {
                        @Override
                        public void onNotice(String s) {
                            CastUtils.reportEvent(MainActivity.this, "um_event_cast_video", "CAST_SHOW_REWARD_AD");
                        }

                        @Override
                        public void onResult(String s) {
                            if (checkNotConnected()) {
                                CastUtils.reportEvent(MainActivity.this, "um_event_cast_video", "CAST_NOT_CONNECT_DEVICE");
                                return;
                            }

                            CastUtils.reportEvent(MainActivity.this, "um_event_cast_video", "CAST_SUCCESS");
                            openGallery(2);
                        }
                    });
                }
            }

            @Override
            public void onDenied() {

            }
        }).rationale(new PermissionUtils.OnRationaleListener() {
            @Override
            public void rationale(@NonNull UtilsTransActivity activity,
                                    @NonNull PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {

                LogUtils.info("rationale", "PermissionUtils 拒绝后回调");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("应用缺少必要的权限！");
                builder.setMessage("去权限设置页面，打开所需要的权限。");
                //发起跳转请求
                builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.launchAppDetailsSettings();
                        dialog.dismiss();
                    }
                });
                //拒绝只能关闭提示框
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }).request();
    }

    /**
     * The listener is kept in networkListener. A Wi-Fi connection or any disconnection refreshes
     * the Wi-Fi name; connections of other types are ignored. The location permission request that
     * follows also ends in updateWifiName, which sets the label's first value.
     */
    public void initNetworkListener() {
        NetworkUtils.registerNetworkStatusChangedListener(networkListener = new NetworkUtils.OnNetworkStatusChangedListener() {
            @Override
            public void onConnected(NetworkUtils.NetworkType networkType) {
                if (networkType == NetworkUtils.NetworkType.NETWORK_WIFI) {
                    updateWifiName();
                }
            }

            @Override
            public void onDisconnected() {
                updateWifiName();
            }
        });

        // wifi 名称需要获取位置信息，先获取位置权限
        requestLocationPermission();
    }

    /**
     * Works out the label text on BackgroundExecutor. It uses one fixed text when Wi-Fi is off,
     * another when Wi-Fi is on but not connected, and otherwise the SSID from WifiManager. The
     * result is posted to a view so it is applied on the UI thread, where it goes out on the event
     * bus and into the title label. Double quotes are stripped because getSSID wraps UTF-8 names
     * in them; for example "\"HomeNet\"" becomes HomeNet in both places.
     */
    public void updateWifiName() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String wifiName;
                if (!NetworkUtils.getWifiEnabled()) {
                    wifiName = "未开启";
                } else if (!NetworkUtils.isWifiConnected()) {
                    wifiName = "未连接";
                } else {
                    if (null == wifiManager) {
                        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    }

                    // Throws NullPointerException on this background thread if the Wi-Fi system
                    // service could not be obtained.
                    Objects.requireNonNull(wifiManager);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    wifiName = connectionInfo.getSSID();
                }
                LogUtils.info("bus", "WIFI name:" + wifiName);

                // The photo button is used only as a handle for posting onto the main thread.
                binding.btnCastPhoto.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBusUtils.post("TAG_WIFI_CHANGE_EVENT", wifiName.replace("\"", ""));
                        binding.layoutTitle.tvWifiName.setText(String.format(MainActivity.this.getString(R.string.wifi_label) + " %s", wifiName.replace("\"", "")));
                    }
                });
            }
        });
    }

    /**
     * Restarts the media server if it exists, shows the searching layout and the dots, hides the
     * empty layout, and searches for searchDelay / 1000 seconds (30000 / 1000 = 30). The
     * empty-view timer is removed before being posted again, so repeated searches keep one pending
     * timer, counted from the latest start.
     */
    private void startSearch() {
        if (null != mediaServer) {
            mediaServer.start();
        }
        binding.layoutSearching.getRoot().setVisibility(View.VISIBLE);
        startDotsAnimation();
        binding.layoutEmpty.getRoot().setVisibility(View.GONE);
        DLNACastManager.getInstance().search(null, (int) (searchDelay / 1000));
        binding.rvDevices.removeCallbacks(emptyViewRunnable);
        binding.rvDevices.postDelayed(emptyViewRunnable, searchDelay);
    }

    /**
     * Called from both the ad-load callback and onResume; whichever of the two happens second
     * shows the ad. For example, if the ad loads while the screen is paused, adLoaded is true and
     * resumed false, so nothing happens until onResume sets resumed and shows the ad. adLoaded is
     * cleared first, so a later resume does not show it again. Nothing is shown while the activity
     * is finishing.
     */
    private void showPendingAdIfReady() {
        if (isFinishing()) {
            return;
        }

        if (adLoaded && resumed) {
            // 展示插屏广告，一次加载只展示一次
            adLoaded = false;
            getAd().showInterstitial("ad_interstitial_homepage");
            LogUtils.info("mainactivity", "展示插屏广告");
        }
    }

    /**
     * Removes any previous runnable, then posts one that cycles the label through the base text,
     * then one, two and three dots, then back to the base text, every 800 ms by reposting itself.
     * The dots are kept in a local StringBuilder, so each restart begins from the plain text.
     * Called from onCreate and startSearch, and stopped by stopDotsAnimation or onRelease.
     */
    public void startDotsAnimation() {
        final String text = getString(R.string.searching_device);
        final StringBuilder dots = new StringBuilder(text);
        if (null != dotsRunnable) {
            binding.layoutSearching.tvSearching.removeCallbacks(dotsRunnable);
        }
        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                // Once three dots are present, the builder is reset to the base text; otherwise
                // one more dot is added.
                if (-1 != dots.toString().lastIndexOf("...")) {
                    dots.setLength(0);
                    dots.append(text);
                } else {
                    dots.append(".");
                }
                binding.layoutSearching.tvSearching.setText(dots.toString());
                binding.layoutSearching.tvSearching.postDelayed(this, 800);
            }
        };
        binding.layoutSearching.tvSearching.post(dotsRunnable);
    }

    /**
     * The neutral button opens the help web page in SmartFragmentActivity hosting WebPageFragment.
     * The positive button starts mirror casting through MirrorCastHelper. The other-cast button
     * only reaches this dialog after the reward-ad step.
     */
    private void showHelpDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.other_cast_title)
                .setMessage(R.string.other_cast_message)
                .setNeutralButton(R.string.other_cast_help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastUtils.reportEvent(MainActivity.this, "um_event_click_help", "HRLP_CENTER_FROM_FILE");
                        Intent intent = new Intent(MainActivity.this,
                                SmartFragmentActivity.class);
                        intent.putExtra("extra_fragment_class_name",
                                WebPageFragment.class.getName());
                        intent.putExtra("extra_url", "https://docs.example/help/touping_help.html");
                        startActivity(intent);
                    }
                })
                .setPositiveButton(R.string.other_cast_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CastUtils.reportEvent(MainActivity.this, "um_event_miracast", "CAST_SUCCESS");
                        MirrorCastHelper.startMirrorCast(MainActivity.this);
                    }
                })
                .show();
    }

    /**
     * Removes the pending callback and clears the field, so a second call returns at once.
     */
    public void stopDotsAnimation() {
        if (null == dotsRunnable) {
            return;
        }
        binding.layoutSearching.tvSearching.removeCallbacks(dotsRunnable);
        dotsRunnable = null;
    }

    /**
     * Both permission outcomes refresh the Wi-Fi label. A denial also checks location services
     * first, which on API 28 and above may show the settings dialog.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            updateWifiName();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            ensureLocationEnabled();
            updateWifiName();
        }
    }

    /**
     * Registers this activity as the click listener for the title, search, cast, other-cast,
     * device and help views; onClick dispatches them by id. The device adapter's listener stores a
     * selected renderer and shows its friendly name, and on each found device it stops the
     * searching UI and cancels the empty-view timer. The first timer is posted here, because the
     * launch does not go through startSearch; searchDelay must already be set.
     */
    private void initView() {
        binding.layoutTitle.btnMore.setOnClickListener(this);
        binding.btnSearch.setOnClickListener(this);
        binding.btnCastPhoto.setOnClickListener(this);
        binding.btnCastVideo.setOnClickListener(this);
        binding.btnOtherCast.setOnClickListener(this);
        binding.layoutDevice.btnRemoveDevice.setOnClickListener(this);
        binding.layoutDevice.btnChangeDevice.setOnClickListener(this);
        binding.btnHelp.setOnClickListener(this);

        deviceAdapter = new CastDeviceAdapter(MainActivity.this, null);
        deviceAdapter.setDeviceListener(new CastDeviceAdapter.CastDeviceListener() {
            @Override
            public void onDeviceSelected(Device<?, ?, ?> device) {
                // A null selection is ignored, keeping any previously selected device.
                if (device == null) {
                    return;
                }
                trackEvent("um_event_link_device");
                String name = device.getDetails().getFriendlyName();
                LogUtils.info("DLNA", "currentDevice:" + name);
                currentDevice = device;
                binding.layoutDevice.groupConnected.setVisibility(View.VISIBLE);
                binding.layoutDevice.tvDeviceName.setText(name);
            }

            @Override
            public void onDeviceAdded(Device<?, ?, ?> device) {
                String name = device.getDetails().getFriendlyName();
                LogUtils.info("DLNA", "onDeviceAdd:" + name);
                stopDotsAnimation();
                binding.layoutSearching.getRoot().setVisibility(View.GONE);
                binding.layoutEmpty.getRoot().setVisibility(View.GONE);
                // Cancelling the timer keeps the empty layout from replacing a list that now has a
                // device.
                if (emptyViewRunnable != null) {
                    binding.rvDevices.removeCallbacks(emptyViewRunnable);
                }
            }

        });
        binding.rvDevices.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        binding.rvDevices.setAdapter(deviceAdapter);

        binding.layoutEmpty.btnRetry.setOnClickListener(this);
        emptyViewRunnable = new Runnable() {
            @Override
            public void run() {
                // emptyViewHidden is true when the searching layout is gone, as onDeviceAdded
                // leaves it. In that case the runnable does nothing; otherwise it swaps the
                // searching layout for the empty one.
                boolean emptyViewHidden = binding.layoutSearching.getRoot().getVisibility() == View.GONE;
                LogUtils.info("DLNA", "setEmptyViewRunnable,vgSearching visible:" + !emptyViewHidden);
                if (emptyViewHidden) {
                    return;
                }
                binding.layoutSearching.getRoot().setVisibility(View.GONE);
                binding.layoutEmpty.getRoot().setVisibility(View.VISIBLE);
            }
        };
        binding.rvDevices.postDelayed(emptyViewRunnable, searchDelay);

        // 推荐APP推广
        initRecommendApps();
    }

    /**
     * Removes both view timers first, so no runnable touches the views after release. It then
     * unregisters the device listener and unbinds the cast service, swallowing an
     * IllegalArgumentException from the unbind. The media server is removed from the cast manager
     * before it is stopped, the reverse of initCastManager. Finally the promotion receiver and the
     * network listener are unregistered.
     */
    @Override
    public void onRelease() {
        LogUtils.info("cpatest", "destroy");
        super.onRelease();
        if (null != emptyViewRunnable) {
            binding.rvDevices.removeCallbacks(emptyViewRunnable);
            emptyViewRunnable = null;
        }

        if (null != dotsRunnable) {
            binding.layoutSearching.tvSearching.removeCallbacks(dotsRunnable);
            dotsRunnable = null;
        }
        DLNACastManager.getInstance().unregisterListener(deviceAdapter);
        try {
            DLNACastManager.getInstance().unbindCastService(this);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        DLNACastManager.getInstance().removeMediaServer(mediaServer.getDevice());
        mediaServer.stop();
        RemoteCpaManager.getInstance().unRegisterReceiver(this);
        NetworkUtils.unregisterNetworkStatusChangedListener(networkListener);
    }

    /**
     * Request codes 1 to 3 are treated as cast types. With a selected device and an OK result
     * carrying data, the returned Uri is cast as in openGallery, with requestCode passed as the
     * type. LOCATION_REQUEST_CODE refreshes the Wi-Fi name whatever the result code, since
     * location may now be on. Other codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3) {
            if (currentDevice == null) {
                return;
            }

            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                Pair<ICast, String> castObject = CastUtils.createCastObject(this,
                        requestCode, uri, mediaServer.getBaseUrl());
                castUrl = castObject.second;
                LogUtils.info("DLNA", "uri:" + uri + ",CastObject uri:" + castObject.first.getUri());
                DLNACastManager.getInstance().cast(currentDevice, castObject.first);
            }
        } else if (LOCATION_REQUEST_CODE == requestCode) {
            // 返回后设置了位置信息，
            updateWifiName();
        }
    }

    /**
     * Shows the exit interstitial preloaded in onCreate if it is ready. The activity goes back
     * through super only when no ad was shown, so a press that shows the ad does not finish the
     * screen.
     */
    @Override
    public void onBackPressed() {
        boolean show = getAd().showInterstitialIfReady("ad_interstitial_exit_app", interstitialAdState -> {
        });
        if (!show) {
            super.onBackPressed();
        }
    }

    /**
     * Clicks in quick succession are dropped. The Wi-Fi views start a search. The picture and
     * video buttons enter the permission flow with types 1 and 2. Other-cast runs the reward ad
     * and then the help dialog. Help tips opens the help page. Remove and change clear the
     * selected device and hide its views, and change also starts a new search.
     */
    @Override
    public void onClick(View v) {
        if (CastUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_wifi:
            case R.id.cl_wifi:
                startSearch();
                trackEvent("um_event_search_device");
                break;
            case R.id.btn_cast_pic:
                requestStoragePermissionAndCast(1);
                break;
            case R.id.btn_cast_video:
                requestStoragePermissionAndCast(2);
                break;
            case R.id.tv_other_cast:
                CastUtils.showRewardAd(MainActivity.this, new RewardAdCallback<String>() {
                    @Override
                    public void onNotice(String s) {
                        CastUtils.reportEvent(MainActivity.this, "um_event_miracast", "CAST_SHOW_REWARD_AD");
                    }

                    @Override
                    public void onResult(String s) {
                        showHelpDialog();
                    }
                });
                break;
            case R.id.tv_help_tips:
                CastUtils.reportEvent(MainActivity.this, "um_event_click_help", "HRLP_CENTER_FROM_FILE");
                Intent intent = new Intent(MainActivity.this, SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name",
                        WebPageFragment.class.getName());
                intent.putExtra("extra_url",
                        "https://docs.example/help/touping_help.html");
                startActivity(intent);
                break;
            case R.id.btn_remove_device:
                // Only the local selection is cleared, so the next cast requires the user to pick
                // a device again.
                currentDevice = null;
                binding.layoutDevice.groupConnected.setVisibility(View.GONE);
                binding.layoutDevice.tvCastStatus.setVisibility(View.GONE);
                break;
            case R.id.btn_change_device:
                trackEvent("um_event_change_device");
                currentDevice = null;
                binding.layoutDevice.groupConnected.setVisibility(View.GONE);
                binding.layoutDevice.tvCastStatus.setVisibility(View.GONE);
                startSearch();
                break;
            case R.id.tv_net_more:
                startActivity(new Intent(this, MoreActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.info("mainactivity", "onConfigurationChanged:" + newConfig.toString());
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // 30 seconds: both the empty-view timeout and, as 30, the search length in seconds.
        searchDelay = 30 * 1000;
        initView();
        initNetworkListener();
        initCastManager();
        startDotsAnimation();
        // 提前加载退出插屏广告以及bannerAd
        getAd().preloadInterstitial("ad_interstitial_exit_app");
        getAd().loadBanner("ad_banner_mirror", binding.adContainer);
        if (savedInstanceState != null) {
            firstLaunchHandled = savedInstanceState.getBoolean(saveAdKey);
        }
        if (!firstLaunchHandled) {
            loadInterstitialAd();
            resetAdFlag();
            firstLaunchHandled = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first.
        LogUtils.info("mainactivity", "onPause");
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        firstLaunchHandled = savedInstanceState.getBoolean(saveAdKey);
        LogUtils.info("mainactivity", "onRestoreInstanceState");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info("mainactivity", "onResume");
        resumed = true;
        showPendingAdIfReady();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(saveAdKey, firstLaunchHandled);
        LogUtils.info("mainactivity", "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtils.fitStatusBar(this, binding.layoutTitle.statusBar);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.info("mainactivity", "onStop");
    }
}
