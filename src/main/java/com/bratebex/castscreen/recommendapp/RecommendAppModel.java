package com.bratebex.castscreen.recommendapp;

import java.util.List;

public class RecommendAppModel {

    private String title;
    /**
     * Boxed Booleans stay null when the JSON omits the key, so callers must not unbox them without
     * a check.
     */
    private Boolean show_download_ad;

    private Boolean open_app_after_installed;
    private List<AppListBean> app_list;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getShow_download_ad() {
        return show_download_ad;
    }

    public void setShow_download_ad(Boolean show_download_ad) {
        this.show_download_ad = show_download_ad;
    }

    public Boolean getOpen_app_after_installed() {
        return open_app_after_installed;
    }

    public void setOpen_app_after_installed(Boolean open_app_after_installed) {
        this.open_app_after_installed = open_app_after_installed;
    }

    public List<AppListBean> getApp_list() {
        return app_list;
    }

    public void setApp_list(List<AppListBean> app_list) {
        this.app_list = app_list;
    }


    /**
     * Static, so Gson can create list entries without an enclosing RecommendAppModel instance.
     */
    public static class AppListBean {
        private String package_name;
        private String apk_url;

        private String icon_url;

        public String getPackage_name() {
            return package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public String getApk_url() {
            return apk_url;
        }

        public void setApk_url(String apk_url) {
            this.apk_url = apk_url;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public void setIcon_url(String icon_url) {
            this.icon_url = icon_url;
        }
    }
}
