/*
 * Creates and upgrades the local SQLite database by handing the open database to each entity
 * class's static onCreate and onUpgrade hooks, so every table's schema is defined alongside its
 * entity. Android calls onCreate the first time the file is opened and onUpgrade when the stored
 * version differs from DATABASE_VERSION.
 */
package com.raldelin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldelin.zpush.entities.Advertisment;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

public class SqlLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "zpush.db";
    /**
     * Raising this number makes Android run onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public SqlLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Advertisment.onCreate(db);
        Conversation.onCreate(db);
        Message.onCreate(db);
        Contact.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Advertisment.onUpgrade(db, oldVersion, newVersion);
        Conversation.onUpgrade(db, oldVersion, newVersion);
        Message.onUpgrade(db, oldVersion, newVersion);
        Contact.onUpgrade(db, oldVersion, newVersion);
    }

}
