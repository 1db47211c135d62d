/*
 * Moves event records from caller threads into SQLite. enqueue builds an Event and puts it on an
 * unbounded blocking queue, and the worker thread's doWork takes one event at a time and inserts
 * it into the Event table. Type 0 is the default and is what UploadWorker picks up, while type 1
 * rows are what InstantUploadWorker uploads.
 */
package com.netease.leihuo.tracker.worker;

import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class PersistentWorker extends Worker {
    private static final String TAG = "PersistentWorker";
    private LinkedBlockingQueue<Event> eventQueue;
    private SimpleDateFormat timeFormat;

    public PersistentWorker() {
        this.eventQueue = new LinkedBlockingQueue<>();
        this.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    }

    /**
     * The event is already off the queue here, so when there is no database helper it is
     * discarded, not retried.
     */
    private static void insertEvent(Event event) {
        StringBuilder sb = new StringBuilder("persistent:");
        sb.append(event);
        if (event != null) {
            SQLiteDataSource helper = DatabaseManager.getInstance().helper;
            if (helper != null) {
                // deviceInfo is always stored as an empty string, and eventData is stored as JSON
                // text.
                helper.execute("insert into Event(`eventId`,`eventName`,`eventData`,`deviceInfo`,`tWhen`,`eventTime`,`type`,`guid`)values(?,?,?,?,?,?,?,?)", new Object[] { event.getEventId(), event.getEventName(), JsonUtil.toJson(event.getEventData()), "", event.gettWhen(), event.getEventTime(), event.getType(), event.getGuid() });
            }
        }
    }

    private String formatNow() {
        return timeFormat.format(new Date());
    }

    public void startWorker() {
        startThread("persistent-worker");
    }

    private void stopWorker() {
        stopThread();
    }

    /**
     * Runs on the caller's thread. tWhen holds epoch millis and eventTime holds roughly the same
     * moment as local text with a numeric zone offset such as +0800. The two come from separate
     * clock reads, so they can differ by a few milliseconds.
     */
    public final Event createEvent(String eventId, String eventName, Map<String, Object> eventData, int type) {
        Event event = new Event();
        event.setEventData(eventData);
        event.settWhen(System.currentTimeMillis());
        event.setType(type);
        event.setEventTime(formatNow());
        event.setEventName(eventName);
        event.setEventId(eventId);
        StringBuilder sb = new StringBuilder();
        // The guid input is 16 random characters followed by the current millis, so two events
        // made in the same millisecond are unlikely to share it.
        sb.append(RandomUtil.randomString(16));
        sb.append(System.currentTimeMillis());
        event.setGuid(Md5Util.md5OrDefault(sb.toString(), new StringBuilder().append(System.currentTimeMillis()).toString()));
        return event;
    }

    @Override
    protected final void doWork() throws InterruptedException {
        Event event = eventQueue.take();
        // The 200 ms pause limits inserts to about five per second. It comes after the insert, so
        // an interrupt during it loses no event already taken.
        insertEvent(event);
        Thread.sleep(200L);
    }

    public final void enqueue(String eventId, String eventName, Map<String, Object> eventData) {
        enqueue(eventId, eventName, eventData, 0);
    }

    public final void enqueue(String eventId, String eventName, Map<String, Object> eventData, int type) {
        // offer on this unbounded LinkedBlockingQueue never blocks, so enqueue returns at once.
        eventQueue.offer(createEvent(eventId, eventName, eventData, type));
    }
}
