/*
 * Holds one ad's fields as a plain bean. AdActivity.start puts it into an Intent as a Serializable
 * extra, and AdActivity reads it back in onCreate. Every field carries @Column and has a getter
 * and setter with no checks, so null and zero pass straight through. screenType decides the
 * activity's orientation.
 */
package com.netease.leihuo.tracker.view;

import com.netease.leihuo.tracker.annotation.Column;

import java.io.Serializable;
import java.util.Map;

/**
 * Because the class is Serializable, every field is written with the Intent, including the dtls
 * values and materialTxt; a dtls value that is not Serializable makes that write fail.
 */
public class Ad implements Serializable {

    @Column
    private String adAppIcon;
    @Column
    private String adAppId;
    @Column
    private int adBid;
    @Column
    private String adChargeMode;
    @Column
    private long adCreativeId;
    @Column
    private long adId;
    @Column
    private long adSeriesId;
    @Column
    private int adStrategyVersion;
    @Column
    private int adType;
    @Column
    private Map<String, Object> dtls;
    @Column
    private String landingPageUrl;
    @Column
    private String[] materialTxt;
    @Column
    private String materialUrl;
    /**
     * AdActivity treats 1 as landscape and every other value, 0 included, as portrait; the
     * orientation lock and the show check both use it.
     */
    @Column
    private int screenType;
    @Column
    private String videoEndImageUrl;

    public String getAdAppIcon() {
        return adAppIcon;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public int getAdBid() {
        return adBid;
    }

    public String getAdChargeMode() {
        return adChargeMode;
    }

    public long getAdCreativeId() {
        return adCreativeId;
    }

    public long getAdId() {
        return adId;
    }

    public long getAdSeriesId() {
        return adSeriesId;
    }

    public int getAdStrategyVersion() {
        return adStrategyVersion;
    }

    public int getAdType() {
        return adType;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's changes reach this Ad.
     */
    public Map<String, Object> getDtls() {
        return dtls;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    /**
     * The array is returned the same way: editing its elements changes this Ad.
     */
    public String[] getMaterialTxt() {
        return materialTxt;
    }

    public String getMaterialUrl() {
        return materialUrl;
    }

    public int getScreenType() {
        return screenType;
    }

    public String getVideoEndImageUrl() {
        return videoEndImageUrl;
    }

    public void setAdAppIcon(String adAppIcon) {
        this.adAppIcon = adAppIcon;
    }

    public void setAdAppId(String adAppId) {
        this.adAppId = adAppId;
    }

    public void setAdBid(int adBid) {
        this.adBid = adBid;
    }

    public void setAdChargeMode(String adChargeMode) {
        this.adChargeMode = adChargeMode;
    }

    public void setAdCreativeId(long adCreativeId) {
        this.adCreativeId = adCreativeId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public void setAdSeriesId(long adSeriesId) {
        this.adSeriesId = adSeriesId;
    }

    public void setAdStrategyVersion(int adStrategyVersion) {
        this.adStrategyVersion = adStrategyVersion;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setDtls(
        Map<String, Object> dtls) {
        this.dtls = dtls;
    }

    public void setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
    }

    /**
     * Keeps the caller's array reference, so later edits by the caller show through.
     */
    public void setMaterialTxt(String[] materialTxt) {
        this.materialTxt = materialTxt;
    }

    public void setMaterialUrl(String materialUrl) {
        this.materialUrl = materialUrl;
    }

    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void setVideoEndImageUrl(String videoEndImageUrl) {
        this.videoEndImageUrl = videoEndImageUrl;
    }
}
