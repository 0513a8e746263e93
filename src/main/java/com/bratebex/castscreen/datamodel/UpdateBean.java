package com.bratebex.castscreen.datamodel;

public class UpdateBean {

    private int update;
    private InfoBean info;

    public int getUpdate() {
        return update;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public InfoBean getInfo() {
        return info;
    }

    public void setInfo(InfoBean info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // Calls info.toString() directly, so info must be set before this object is printed.
        return "UpdateBean{" +
                "update=" + update +
                ", info=" + info.toString() +
                '}';
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing UpdateBean instance, as
     * in outer.new InfoBean().
     */
    public class InfoBean {

        private String new_version;
        private int force;
        private String url;
        private String desc;

        public String getNew_version() {
            return new_version;
        }

        public void setNew_version(String new_version) {
            this.new_version = new_version;
        }

        public int getForce() {
            return force;
        }

        public void setForce(int force) {
            this.force = force;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return "InfoBean{" +
                    "force=" + force +
                    ", url='" + url + '\'' +
                    ", desc='" + desc + '\'' +
                    '}';
        }
    }
}
