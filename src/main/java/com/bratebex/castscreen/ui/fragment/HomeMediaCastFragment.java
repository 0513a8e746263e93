/*
 * Runs the media-cast screen. It searches the local network for DLNA renderers, lets the user pick
 * one, and casts a chosen photo, video or audio file with the help of a local media server.
 * setupViews, called from onCreateView, wires the device list and arms a timer that swaps the
 * searching view for an empty view. onViewCreated registers listeners, binds the cast service and
 * starts the server, and onDestroyView undoes this. A media button shows a rewarded ad and then a
 * document picker, and onActivityResult turns the picked Uri into a cast object for the selected
 * device.
 */
package com.bratebex.castscreen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.cast.dlna.core.ICast;
import com.android.cast.dlna.dmc.DLNACastManager;
import com.android.cast.dlna.dmc.control.ICastInterface;
import com.android.cast.dlna.dms.MediaServer;
import com.blankj.utilcode.util.ToastUtils;
import com.draveto.module.smartapp.app.QXFragment;
import com.draveto.module.smartapp.base.SmartFragmentActivity;
import com.draveto.module.smartapp.base.WebPageFragment;
import com.bratebex.castscreen.R;

import lib.tools.common.util.LogUtils;
import lib.tools.common.util.EventBusUtils;
import app.navigation.StatusBarUtils;
import app.cast.CastUtils;
import app.cast.RewardAdCallback;
import shared.cast.app.databinding.MediaCastBinding;
import lib.app.cast.device.adapter.CastDeviceAdapter;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.support.model.TransportState;

public class HomeMediaCastFragment extends QXFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView and read by every other method, so none of them may run before the
     * view is created.
     */
    public MediaCastBinding mBinding;

    /**
     * Created and started in setupCastService. Its base URL goes into every cast object, and
     * onDestroyView removes its device and stops it.
     */
    public MediaServer mMediaServer;
    /**
     * Posted on the device list. It fires once per search window unless removed first by
     * onDeviceAdded, startSearch or onDestroyView.
     */
    public Runnable mEmptyViewRunnable;
    public Runnable mSearchingAnimatorRunnable;
    /**
     * The renderer picked from the list. Null means none is picked, which blocks both the media
     * pickers and onActivityResult.
     */
    public Device<?, ?, ?> mCurrentDevice;
    /**
     * Title returned with the last cast object, shown by the cast success callback.
     */
    public String mCastTitle;
    public CastDeviceAdapter mDeviceListAdapter;
    /**
     * Search window in milliseconds. It is the empty-view delay, and divided by 1000 it is the
     * search timeout in seconds.
     */
    public long mDelaySearchTimeout;

    public HomeMediaCastFragment() {
        super(0);
    }

    public static HomeMediaCastFragment newInstance() {
        return new HomeMediaCastFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the fragment's own inflater and does not attach to the container, so the
        // root is returned unattached.
        mBinding = MediaCastBinding.inflate(getLayoutInflater());
        // Must be set before setupViews, which posts the empty-view timer with this delay. Left at
        // 0, the empty view would replace the searching view at once.
        mDelaySearchTimeout = 10 * 1000;
        setupViews();
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtils.unregister(this);
        // Pending timers are removed before the binding's views go away, so neither the empty-view
        // swap nor the dot animation runs on a destroyed view.
        if (mEmptyViewRunnable != null) {
            mBinding.deviceList.removeCallbacks(mEmptyViewRunnable);
            mEmptyViewRunnable = null;
        }
        if (mSearchingAnimatorRunnable != null) {
            mBinding.searchingView.searchingText.removeCallbacks(mSearchingAnimatorRunnable);
            mSearchingAnimatorRunnable = null;
        }
        // Teardown follows setupCastService. The adapter stops receiving devices, the service is
        // unbound, and the server's device is removed from the manager before the server stops.
        DLNACastManager.getInstance().unregisterListener(mDeviceListAdapter);
        DLNACastManager.getInstance().unbindCastService(getActivity());
        DLNACastManager.getInstance().removeMediaServer(mMediaServer.getDevice());
        mMediaServer.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        StatusBarUtils.fitStatusBar(getActivity(), mBinding.header.headerContainer);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets setWifiInfo receive Wi-Fi name events until onDestroyView unregisters.
        EventBusUtils.register(this);

        // Relies on setupViews having run in onCreateView, because it registers
        // mDeviceListAdapter, which is created there.
        setupCastService();
        startSearchAnimation();

        getAdManager().showBanner("ad_banner_mirror", mBinding.bannerContainer);
    }

    public final void setupViews() {
        mBinding.searchButton.setOnClickListener(this);
        mBinding.photoCastButton.setOnClickListener(this);
        mBinding.videoCastButton.setOnClickListener(this);
        mBinding.audioCastButton.setOnClickListener(this);
        mBinding.currentDevice.changeButton.setOnClickListener(this);
        mBinding.currentDevice.removeButton.setOnClickListener(this);

        FragmentActivity activity = getActivity();
        mDeviceListAdapter = new CastDeviceAdapter(activity, null);
        mDeviceListAdapter.setDeviceListener(new CastDeviceAdapter.CastDeviceListener() {
            @Override
            public void onDeviceSelected(Device<?, ?, ?> deviceInfo) {
                // A null selection is ignored and leaves the current device unchanged.
                if (deviceInfo == null) {
                    return;
                }
                reportEvent("um_event_link_device");

                String deviceName = deviceInfo.getDetails().getFriendlyName();
                LogUtils.info("DLNA", "currentDevice:" + deviceName);
                // Selecting only records the device and shows its panel. Nothing is sent to the
                // renderer until a file is picked and onActivityResult casts it.
                mCurrentDevice = deviceInfo;

                // 显示
                mBinding.currentDevice.devicePanel.setVisibility(View.VISIBLE);
                mBinding.currentDevice.deviceName.setText(deviceName);
            }

            @Override
            public void onDeviceAdded(Device<?, ?, ?> deviceInfo) {
                // Once a renderer is found, searching ends. Cancelling the empty-view timer stops
                // it from replacing the list later.
                stopSearchAnimation();
                mBinding.searchingView.getRoot().setVisibility(View.GONE);
                mBinding.emptyView.getRoot().setVisibility(View.GONE);
                if (mEmptyViewRunnable != null) {
                    mBinding.deviceList.removeCallbacks(mEmptyViewRunnable);
                }
            }
        });
        mBinding.deviceList.setLayoutManager(new LinearLayoutManager(activity));
        mBinding.deviceList.setAdapter(mDeviceListAdapter);
        mBinding.emptyView.researchButton.setOnClickListener(this);
        mBinding.emptyView.helpButton.setOnClickListener(this);

        // This only swaps to the empty view while the searching view is still showing. If the
        // searching view was already hidden, for example by onDeviceAdded, it does nothing.
        mEmptyViewRunnable = new Runnable() {
            @Override
            public void run() {
                // The searching view being GONE is the sign that a device was already found or the
                // search was otherwise ended.
                final boolean hidden = mBinding.searchingView.getRoot().getVisibility() == View.GONE;
                LogUtils.info("DLNA", "setEmptyViewRunnable,vgSearching visible:" + !hidden);
                if (hidden) {
                    return;
                }
                mBinding.searchingView.getRoot().setVisibility(View.GONE);
                mBinding.emptyView.getRoot().setVisibility(View.VISIBLE);
            }
        };
        // First search window, armed when the view is created. If no renderer is added within 10
        // seconds, the empty view appears.
        mBinding.deviceList.postDelayed(mEmptyViewRunnable, mDelaySearchTimeout);
    }

    @Override
    public void onClick(View v) {
        // Drops a tap that follows the previous one too quickly, so a double tap cannot start two
        // searches or two ad flows.
        if (CastUtils.isFastClick()) {
            return;
        }

        int id = v.getId();
        // The header search button and the empty view's retry button run the same search.
        if (id == R.id.tvBtnSearch || id == R.id.tvReSearch) {
            startSearch();
            reportEvent("um_event_search_device");
        } else if (id == R.id.vgHelpCenter1) {
            CastUtils.reportEvent(this, "um_event_click_help", "HRLP_CENTER_FROM_FILE");

            Intent intent = new Intent(getContext(), SmartFragmentActivity.class);
            intent.putExtra("extra_fragment_class_name", WebPageFragment.class.getName());
            intent.putExtra("extra_url", "https://docs.example/help/touping_help.html");
            startActivity(intent);
        } else if (id == R.id.tvCurrentDeviceChange) {
            // 选择其他设备
            reportEvent("um_event_change_device");
            // Clears the selection and hides its panel and cast title before searching again, so a
            // new device must be chosen.
            mCurrentDevice = null;
            mBinding.currentDevice.castTitle.setVisibility(View.GONE);
            mBinding.currentDevice.devicePanel.setVisibility(View.GONE);
            startSearch();
        } else if (id == R.id.vgMediaCast) {
            // 移除当前选中设备
            mCurrentDevice = null;
            mBinding.currentDevice.castTitle.setVisibility(View.GONE);
            mBinding.currentDevice.devicePanel.setVisibility(View.GONE);
        } else if (id == R.id.ivAudioCast) {
            // 投屏音频
            CastUtils.showRewardAd(this, "ad_reward_mirror_audio", new RewardAdCallback<String>() {
                @Override
                public void onNotice(String action) {
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_audio", "CAST_SHOW_REWARD_AD");
                }

                @Override
                public void onResult(String adUnitId) {
                    startCast(adUnitId);
                }

                public void startCast(String adUnitId) {
                    // ensureDeviceConnected returns true when no device is selected, after showing
                    // a dialog, so the picker is not opened.
                    if (ensureDeviceConnected()) {
                        CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_audio", "CAST_NOT_CONNECT_DEVICE");
                        return;
                    }
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_audio", "CAST_SUCCESS");
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("audio/*");
                    startActivityForResult(intent, 3);
                }
            });
        } else if (id == R.id.ivVideoCast) {
            // 投屏视频
            CastUtils.showRewardAd(this, "ad_reward_mirror_video", new RewardAdCallback<String>() {
                @Override
                public void onNotice(String action) {
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_video", "CAST_SHOW_REWARD_AD");
                }

                @Override
                public void onResult(String adUnitId) {
                    startCast(adUnitId);
                }

                public void startCast(String adUnitId) {
                    if (ensureDeviceConnected()) {
                        CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_video", "CAST_NOT_CONNECT_DEVICE");
                        return;
                    }
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_video", "CAST_SUCCESS");
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("video/*");
                    startActivityForResult(intent, 2);
                }
            });
        } else if (id == R.id.ivPhotoCast) {
            // 投屏图片
            CastUtils.showRewardAd(this, "ad_reward_mirror_photo", new RewardAdCallback<String>() {
                @Override
                public void onNotice(String action) {
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_photo", "CAST_SHOW_REWARD_AD");
                }

                @Override
                public void onResult(String adUnitId) {
                    startCast(adUnitId);
                }

                public void startCast(String adUnitId) {
                    if (ensureDeviceConnected()) {
                        CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_photo", "CAST_NOT_CONNECT_DEVICE");
                        return;
                    }
                    CastUtils.reportEvent(HomeMediaCastFragment.this, "um_event_cast_photo", "CAST_SUCCESS");
                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // Only the photo picker adds CATEGORY_OPENABLE, which limits results to
                    // documents that can be opened as streams.
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
            });
        }
    }

    /**
     * Restarts a search. It shows the searching view with a fresh animation, hides the empty view
     * and starts a 10-second DLNA search (10000 / 1000). Removing the old timer before posting a
     * new one makes the full window count from this tap and keeps repeated searches from stacking
     * timers.
     */
    public final void startSearch() {
        mBinding.searchingView.getRoot().setVisibility(View.VISIBLE);
        startSearchAnimation();
        mBinding.emptyView.getRoot().setVisibility(View.GONE);
        DLNACastManager.getInstance().search(null, (int) (mDelaySearchTimeout / 1000));
        mBinding.deviceList.removeCallbacks(mEmptyViewRunnable);
        mBinding.deviceList.postDelayed(mEmptyViewRunnable, mDelaySearchTimeout);
    }

    /**
     * Returns true when no device is selected and, in that case, shows a message dialog. Callers
     * treat true as the reason to stop.
     */
    public final boolean ensureDeviceConnected() {
        if (mCurrentDevice == null) {
            new AlertDialog.Builder(getContext()).setMessage("您还未连接投屏设备").setPositiveButton("确定", null).show();
            return true;
        }
        return false;
    }

    /**
     * Registering the adapter as the device listener routes found renderers to onDeviceAdded and
     * onDeviceSelected. The server's device is added to the manager only after the server has
     * started. The callbacks registered afterwards handle transport state and cast, play and stop
     * results.
     */
    public final void setupCastService() {
        DLNACastManager.getInstance().enableLog(true);

        DLNACastManager.getInstance().registerDeviceListener(mDeviceListAdapter);

        DLNACastManager.getInstance().bindCastService(getActivity());

        // The static port is assigned before the server is constructed and started.
        MediaServer.PORT = 8191;
        mMediaServer = new MediaServer(getContext());
        mMediaServer.start();

        DLNACastManager.getInstance().addMediaServer(mMediaServer.getDevice());

        DLNACastManager.getInstance().registerSubscriptionListener(new ICastInterface.ISubscriptionListener() {
            @Override
            public void onSubscriptionTransportStateChanged(TransportState transportState) {
                LogUtils.info("action", "onSubscriptionTransportStateChanged" + transportState.getValue());

                // Compares the state values, and only STOPPED clears the cast title. The update is
                // posted to the view so it runs on the main thread, whichever thread delivers the
                // callback.
                if (TransportState.STOPPED.getValue().equals(transportState.getValue())) {
                    mBinding.currentDevice.castTitle.post(new Runnable() {
                        @Override
                        public void run() {
                            mBinding.currentDevice.castTitle.setText("");
                            mBinding.currentDevice.castTitle.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });


        DLNACastManager.getInstance().registerActionCallbacks(
                new ICastInterface.CastEventListener() {
                    @Override
                    public void onSuccess(String uri) {
                        LogUtils.info("action", "Cast onSuccess:" + uri);
                        ToastUtils.showShort("投屏成功");

                        // Falls back to a fixed success text when the picked file gave no title.
                        // That text then stays in mCastTitle until the next pick replaces it.
                        if (TextUtils.isEmpty(mCastTitle)) {
                            mCastTitle = "投屏成功";
                        }
                        mBinding.currentDevice.castTitle.setVisibility(View.VISIBLE);
                        mBinding.currentDevice.castTitle.setText(mCastTitle);
                        // Once the cast URI is accepted, playback is started. The result reaches
                        // the PlayEventListener below, which only logs it.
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
                    public void onSuccess(Void aVoid) {
                        LogUtils.info("action", "PlayEventListener:Play");
                    }
                    @Override
                    public void onFailed(String msg) {
                        LogUtils.info("action", "PlayEventListener:onFailed");
                    }
                },
                new ICastInterface.StopEventListener() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        LogUtils.info("action", "registerActionCallbacks:Stop");
                    }
                    @Override
                    public void onFailed(String msg) {
                        LogUtils.info("action", "StopEventListener onFailed:" + msg);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Codes 1 to 3 come from the three media pickers, and any other request code is ignored.
        if (requestCode == 1 || requestCode == 2 || requestCode == 3) {
            // 选择的设备为空，直接退出选择投屏内容
            if (mCurrentDevice == null) {
                return;
            }

            // A cancelled picker or a result without data casts nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                // The request code tells createCastObject the media kind, and the local server's
                // base URL is passed with the picked Uri. The pair holds the cast object (first)
                // and a display title (second).
                Pair<ICast, String> pair = CastUtils.createCastObject(getContext(), requestCode, uri, mMediaServer.getBaseUrl());
                mCastTitle = pair.second;

                LogUtils.info("DLNA", "uri:" + uri + ",CastObject uri:" + pair.first.getUri());
                DLNACastManager.getInstance().cast(mCurrentDevice, pair.first);
            }
        }
    }

    @EventBusUtils.Subscribe("TAG_WIFI_CHANGE_EVENT")
    public void setWifiInfo(String wifiName) {
        LogUtils.info("bus", "HomeMediaCastFragment setWifiInfo()--wifiName:" + wifiName);
        mBinding.header.wifiName.setText(String.format("WIFI: %s", wifiName));
    }

    /**
     * Animates trailing dots, assuming the base text has no "..." of its own. Starting from "S",
     * successive ticks show "S.", "S..", "S..." and then "S" again, a four-frame cycle of 3.2
     * seconds at 800 ms per tick.
     */
    public void startSearchAnimation() {
        final String searchText = getString(R.string.searching_device);
        final StringBuilder builder = new StringBuilder(searchText);

        // Removes any running loop first. Both onViewCreated and startSearch call this method, and
        // otherwise two loops would advance the dots twice as fast.
        if (mSearchingAnimatorRunnable != null) {
            mBinding.searchingView.searchingText.removeCallbacks(mSearchingAnimatorRunnable);
        }
        mSearchingAnimatorRunnable = new Runnable() {
            @Override
            public void run() {
                final int index = builder.toString().lastIndexOf("...");
                if (index != -1) {
                    builder.setLength(0);
                    builder.append(searchText);
                } else {
                    builder.append(".");
                }
                mBinding.searchingView.searchingText.setText(builder.toString());

                // Reschedules itself, so the loop runs until its callbacks are removed.
                mBinding.searchingView.searchingText.postDelayed(this, 800);
            }
        };
        mBinding.searchingView.searchingText.post(mSearchingAnimatorRunnable);
    }

    /**
     * Nulls the field after removing the callbacks, so a repeated call returns early and the next
     * startSearchAnimation builds a new loop.
     */
    public void stopSearchAnimation() {
        if (mSearchingAnimatorRunnable == null) {
            return;
        }
        mBinding.searchingView.searchingText.removeCallbacks(mSearchingAnimatorRunnable);
        mSearchingAnimatorRunnable = null;
    }
}
