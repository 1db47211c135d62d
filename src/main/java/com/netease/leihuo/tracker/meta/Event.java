/*
 * Carries one queued tracking event: its id and name, a map of parameters, two forms of its time,
 * a numeric type and a guid. Every field is marked @Column, and id is the primary key.
 */
package com.netease.leihuo.tracker.meta;

import com.netease.leihuo.tracker.annotation.Column;

import java.util.Map;

/**
 * A row of the Event table; field names equal the column names.
 */
public class Event {
    @Column(primaryKey = true)
    private int id;
    @Column
    private String eventId;
    @Column
    private String eventName;
    /**
     * The setter keeps the caller's map itself, so later changes to that map show through here.
     */
    @Column
    private Map<String, Object> eventData;
    /**
     * A numeric time kept beside the text eventTime; the two are set separately and nothing here
     * keeps them in step.
     */
    @Column
    private long tWhen;
    @Column
    private String eventTime;
    @Column
    private int type;
    @Column
    private String guid;

    public int getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public void setEventData(Map<String, Object> eventData) {
        this.eventData = eventData;
    }

    public long gettWhen() {
        return tWhen;
    }

    public void settWhen(long tWhen) {
        this.tWhen = tWhen;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
