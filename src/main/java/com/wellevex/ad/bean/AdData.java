/*
 * A plain data holder that pairs an ad unit id with a mediation adapter class name, with getters,
 * setters and a toString that prints both fields for logging.
 */
package com.wellevex.ad.bean;

public class AdData {

    /**
     * 广告id
     */
    private String adUnitId;

    /**
     * 广告 Adapter 类名
     */
    private String mediationAdapterClassName;

    /**
     * Leaves both fields null until the setters fill them in.
     */
    public AdData() {

    }

    public AdData(String adUnitId, String mediationAdapterClassName) {
        this.adUnitId = adUnitId;
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public void setMediationAdapterClassName(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    @Override
    public String toString() {
        return "AdData{" +
                "adUnitId='" + adUnitId + '\'' +
                ", mediationAdapterClassName='" + mediationAdapterClassName + '\'' +
                '}';
    }
}
