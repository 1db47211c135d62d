/*
 * Writes, reads and deletes tracked events in the Event table through the shared data source from
 * DatabaseManager. Events are split by an integer type, with queryPrimary reading type 1 and
 * querySecondary type 0, and each list comes back in insertion order by id. deleteEvents removes a
 * batch by the ids carried on the Event objects, so the events passed in need the ids they were
 * loaded with.
 */
package com.netease.leihuo.tracker.database;

import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.meta.Event;

import java.util.ArrayList;
import java.util.List;

public final class EventDao {
    private static final String INSERT_SQL = "insert into Event(`eventId`,`eventName`,`eventData`,`deviceInfo`,`tWhen`,`eventTime`,`type`,`guid`)values(?,?,?,?,?,?,?,?)";
    private static final String queryByTypeSql = "select * from Event where type=? order by id asc";
    private static final String queryByIdSql = "select * from Event where id=?";
    private static final String queryAnySql = "select * from Event limit 1";
    private static final String deleteSqlPrefix = "delete from Event where ";

    // --------------------------------------- INSERT ---------------------------------------

    private static void insert(Event event) {
        if (event == null) {
            return;
        }

        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }
        // eventData is stored as a JSON string, and deviceInfo is always written as an empty
        // string.
        String json = JsonUtil.toJson(event.getEventData());
        helper.execute(INSERT_SQL, new Object[]{
                event.getEventId(),
                event.getEventName(),
                json,
                "",
                event.gettWhen(),
                event.getEventTime(),
                event.getType(),
                event.getGuid()});
    }

    // --------------------------------------- QUERY ---------------------------------------

    private static List<Event> queryPrimary() {
        return queryByType(1);
    }

    public static List<Event> queryByType(int type) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            // Without a data source this returns an empty list, not null.
            return new ArrayList<>();
        }
        return helper.queryList(queryByTypeSql, new String[]{ String.valueOf(type) }, Event.class);
    }


    private static List<Event> querySecondary() {
        return queryByType(0);
    }

    private static boolean hasAnyEvent() {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            // With no data source this reports true, so a caller treats the store as possibly
            // non-empty.
            return true;
        }
        return helper.queryOne(queryAnySql, new String[]{}, Event.class) != null;
    }

    // --------------------------------------- DELETE ---------------------------------------

    public static void deleteEvents(List<Event> events) {
        SQLiteDataSource helper = DatabaseManager.getInstance().helper;
        if (helper == null) {
            return;
        }

        if (events == null || events.isEmpty()) {
            return;
        }

        // build sql like: " id=?  or  id=?  or  id=? "
        StringBuilder builder = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Event event : events) {
            args.add(event.getId());
            builder.append(" id=? ");
            builder.append(" or ");
        }
        // Drops the trailing " or " (four characters); for example ids 5 and 9 give " id=?  or
        // id=? " with args [5, 9]. The empty-list check above keeps this from cutting a builder
        // shorter than four characters.
        builder.delete(builder.length() - 4, builder.length());
        String sql = deleteSqlPrefix.concat(String.valueOf(builder));

        helper.execute(sql, args.toArray());
    }

}
