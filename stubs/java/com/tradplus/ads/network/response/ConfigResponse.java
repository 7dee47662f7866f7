// Stands in for the TradPlus ad SDK's ad-unit config: here only its reload settings.
package com.tradplus.ads.network.response;

public class ConfigResponse {
    private ReloadBean reload_config;

    public ReloadBean getReload_config() {
        return reload_config;
    }

    public void setReload_config(ReloadBean reload_config) {
        this.reload_config = reload_config;
    }

    /** Reload settings: flags are 1 for on, intervals are in seconds. */
    public static class ReloadBean {
        private int manual_reload;
        private int auto_reload;
        private int adscene_reload;
        private int last_reload_interval;
        private int auto_check_interval;

        public int getManual_reload() {
            return manual_reload;
        }

        public void setManual_reload(int manual_reload) {
            this.manual_reload = manual_reload;
        }

        public int getAuto_reload() {
            return auto_reload;
        }

        public void setAuto_reload(int auto_reload) {
            this.auto_reload = auto_reload;
        }

        public int getAdscene_reload() {
            return adscene_reload;
        }

        public void setAdscene_reload(int adscene_reload) {
            this.adscene_reload = adscene_reload;
        }

        public int getLast_reload_interval() {
            return last_reload_interval;
        }

        public void setLast_reload_interval(int last_reload_interval) {
            this.last_reload_interval = last_reload_interval;
        }

        public int getAuto_check_interval() {
            return auto_check_interval;
        }

        public void setAuto_check_interval(int auto_check_interval) {
            this.auto_check_interval = auto_check_interval;
        }
    }
}
