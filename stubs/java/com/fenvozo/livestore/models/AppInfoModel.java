// Host app stand-in: the host's app/subscription info model (com.fenvozo.livestore.models.AppInfoModel),
// fields named as the JSON the host stores; read through store.PreferenceStore.getAppInfo().
package com.fenvozo.livestore.models;

public class AppInfoModel {
    private String phone_control;
    private String phone_url;
    private String qr_login_url;
    private String qr_url;
    private String expired_date;

    public String getPhone_control() { return phone_control; }
    public String getPhone_url() { return phone_url; }
    public String getQr_login_url() { return qr_login_url; }
    public String getQr_url() { return qr_url; }
    public String getExpired_date() { return expired_date; }
}
