package com.dc.angry.inner.service.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.inner.monitor.AdMonitorDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and clears the events that older SDK versions stored in adMonitor.db's eventList table.
 */
@ServiceProvider(IEventDaoHelper.class)
public class EventDaoHelperImpl implements IEventDaoHelper {
    private static final String TABLE = "eventList";

    @FindService
    IAndroidService androidService;

    private AdMonitorDbHelper dbHelper;

    // Opened on first use; opening creates an empty table when no legacy database exists.
    private synchronized SQLiteDatabase database() {
        if (dbHelper == null) {
            dbHelper = new AdMonitorDbHelper(androidService.getContext());
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * Every stored event, oldest first.
     */
    @Override
    public List<EventInfo> getAllData() {
        List<EventInfo> events = new ArrayList<>();
        try (Cursor cursor = database().query(TABLE,
                new String[]{"eventId", "eventName", "jsonStr", "timeStamp"},
                null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                EventInfo info = new EventInfo();
                info.eventId = cursor.getString(0);
                info.eventName = cursor.getString(1);
                info.jsonStr = cursor.getString(2);
                info.timeStamp = cursor.getString(3);
                events.add(info);
            }
        }
        return events;
    }

    /**
     * Removes every row; the table itself stays.
     */
    @Override
    public void deleteTable() {
        database().delete(TABLE, null, null);
    }
}
