/*
 * A mutable bean that LoginManager2.getUserInfo returns and that LoginCallback.onSuccess and
 * onUserUpdated receive. pid and plat match the two arguments of LoginManager2.checkPermission.
 * Every field starts at null, 0 or false until its setter runs.
 */
package com.zenletia.sdk.login.bean;

public class UserInfo {
    private String pid;
    private int plat;
    private String username;
    private String password;
    private boolean noAds;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getPlat() {
        return plat;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isNoAds() {
        return noAds;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }
}
