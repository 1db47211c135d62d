/*
 * Holds one cached ad record: the downloaded file's path, its source url, its placement, the raw
 * ad text and when it was stored. Plain getters and setters let other code fill and read it.
 */
package com.netease.leihuo.tracker.meta;

/**
 * A row of the AdOffline table (one cached ad per placement); field names equal the column names.
 */
public class AdOffline {
    /**
     * Has a getter but no setter, so nothing in this class assigns it.
     */
    private int id;
    private String filePath;
    private String url;
    private String placementId;
    /**
     * Kept as text, so a reader must parse it again to get an ad.
     */
    private String raw;
    private long createTime;

    public int getId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
