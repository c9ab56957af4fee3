/*
 * Opens adMonitor.db and creates its eventList table of ids, event ids, names, JSON strings and
 * timestamps.
 */
package com.dc.angry.inner.monitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdMonitorDbHelper extends SQLiteOpenHelper {
  private static final String DB_NAME = "adMonitor.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
   */
  private static final int DB_VERSION = 2;

  public AdMonitorDbHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("create table if not exists eventList (id integer primary key autoincrement, eventId varchar(10), eventName varchar(100), jsonStr varchar(200), timeStamp varchar(20))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Dropping and recreating the table deletes every stored event on upgrade.
    db.execSQL("DROP TABLE IF EXISTS eventList");
    onCreate(db);
  }
}
