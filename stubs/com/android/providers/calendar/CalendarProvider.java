// Stand-in for the device's calendar provider (content://com.android.calendar): calendars and
// events inserted into it, and the instances of those events in a time window, expanded from their
// repeat rules. Runs and tests register it as the device has it; it is not in the app's manifest.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.compat.javautil.DateIterator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The tables live in an in-memory database, so everything inserted is lost when the
        // provider is created again, unlike the device's provider, which keeps them in a database
        // file.
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventTimezone TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule TEXT,"
                + " availability INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (!path.get(0).equals("instances")) {
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }
        // instances/when/BEGIN/END: each occurrence that overlaps the window
        long windowBegin = Long.parseLong(path.get(2));
        long windowEnd = Long.parseLong(path.get(3));
        final List<Map<String, Object>> instances = new ArrayList<Map<String, Object>>();
        Cursor events = db.query("events", null, selection, selectionArgs, null, null, null);
        while (events.moveToNext()) {
            Map<String, Object> event = new HashMap<String, Object>();
            for (int i = 0; i < events.getColumnCount(); i++) {
                event.put(events.getColumnName(i), events.isNull(i) ? null : events.getString(i));
            }
            long dtstart = events.getLong(events.getColumnIndex("dtstart"));
            // The table has no duration column, so each instance's length comes from dtend alone,
            // unlike the device's provider, whose events also carry a duration.
            long duration = events.getLong(events.getColumnIndex("dtend")) - dtstart;
            for (long begin : occurrences(event, dtstart, duration, windowBegin, windowEnd)) {
                // Each instance row copies its event's columns, so _id here is the event's id; the
                // device's Instances table gives each instance its own _id and puts the event's id
                // in event_id.
                Map<String, Object> instance = new HashMap<String, Object>(event);
                instance.put("begin", begin);
                instance.put("end", begin + duration);
                instances.add(instance);
            }
        }
        events.close();
        Collections.sort(instances, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare((Long) a.get("begin"), (Long) b.get("begin"));
            }
        });
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> instance : instances) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = instance.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static List<Long> occurrences(Map<String, Object> event, long dtstart, long duration, long windowBegin, long windowEnd) {
        List<Long> starts = new ArrayList<Long>();
        String rrule = (String) event.get("rrule");
        if (rrule == null || rrule.length() == 0) {
            if (dtstart < windowEnd && dtstart + duration > windowBegin) {
                starts.add(dtstart);
            }
            return starts;
        }
        String zone = (String) event.get("eventTimezone");
        try {
            DateIterator dates = DateIteratorFactory.createDateIterator("RRULE:" + rrule, new Date(dtstart),
                    TimeZone.getTimeZone(zone == null ? "UTC" : zone), true);
            while (dates.hasNext()) {
                long begin = dates.next().getTime();
                if (begin >= windowEnd) {
                    break;
                }
                if (begin + duration > windowBegin) {
                    starts.add(begin);
                }
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad rrule " + rrule, e);
        }
        return starts;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }
}
