/*
 * Base class for entities persisted through a ContentProvider. Subclasses supply the URI,
 * projection, row mapping and ContentValues, and this class runs the resolver's queries, inserts,
 * updates and deletes. Every query helper opens a cursor, maps rows with cursorToObject, and
 * closes the cursor in a finally block. store() and delete() address rows by the integer _id, and
 * the loadedFromDb flag decides whether store() inserts or updates.
 */
package com.raldelin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class StorableCP<T> {

    protected int id;

    /**
     * Defaults to true, so a subclass building a new, unsaved object has to set it false first;
     * otherwise store() updates the row whose _id equals id instead of inserting.
     */
    protected boolean loadedFromDb = true;

    protected Context context;

    private Uri uri = null;

    public StorableCP(Context context) {
        this.context = context;
        // getUri is abstract and is called from this base constructor, so a subclass
        // implementation runs before that subclass's own field initialisers and cannot rely on
        // them.
        this.uri = this.getUri();
    }

    abstract protected T cursorToObject(Cursor cursor);

    abstract protected ContentValues getContentValues();

    abstract protected String[] getTableFields();

    abstract protected String getTableName();

    abstract protected Uri getUri();

    /**
     * Null leaves the provider's default sort order.
     */
    protected String getOrder() {
        return null;
    };

    protected T fromDb(long id) {
        T dto = null;
        Cursor cursor = null;
        try {
            // Selects by primary key; only the first row is mapped, and null is returned when no
            // row matches.
            cursor = context.getContentResolver().query(uri, this.getTableFields(), " _id = " + id, null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                dto = cursorToObject(cursor);
            }
            // Make sure to close the cursor
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return dto;
    }

    protected List<T> getAll() {
        Cursor cursor = null;
        List<T> items = new ArrayList<T>();
        try {
            // A null projection asks the provider for all columns rather than getTableFields(), so
            // cursorToObject sees that wider column set here.
            cursor = context.getContentResolver().query(uri, null, null, null, getOrder());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                T item = cursorToObject(cursor);
                items.add(item);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    protected void truncate() {
        context.getContentResolver().delete(uri, null, null);
    }

    protected T findExactOne(String whereClause, String[] selectArgs) {
        return findExactOne(whereClause, selectArgs, null);
    }

    /**
     * Only the first matching row is mapped even if several match; order decides which one that
     * is, and null means no match.
     */
    protected T findExactOne(String whereClause, String[] selectArgs, String order) {
        Cursor cursor = null;
        T item = null;
        try {
            cursor = context.getContentResolver().query(uri, null, whereClause, selectArgs, order);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                item = cursorToObject(cursor);
            }
            // Make sure to close the cursor
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return item;
    }

    protected List<T> find(String whereClause, String[] selectArgs, String order) {
        List<T> items = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, whereClause, selectArgs, order);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                T item = cursorToObject(cursor);
                items.add(item);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    public List<T> find(String whereClause, String[] selectArgs) {
        return find(whereClause, selectArgs, null);
    }

    public boolean delete() {
        boolean ret = false;
        // Objects never stored are not sent to the provider, and the call returns false.
        if (loadedFromDb) {
            long id = this.getId();
            context.getContentResolver().delete(uri, "_id = " + id, null);
            ret = true;
        }
        return ret;
    }

    public boolean store() {
        if (loadedFromDb) {
            context.getContentResolver().update(uri, getContentValues(), "_id = " + this.getId(), null);
        } else {
            Uri insertUri = context.getContentResolver().insert(uri, getContentValues());
            // The provider's insert URI ends with the new row id; a returned URI whose last
            // segment is 42 sets id to 42. Setting loadedFromDb then makes the next store() an
            // update.
            id = Integer.parseInt(insertUri.getLastPathSegment());
            loadedFromDb = true;
        }
        return true;
    }

    public boolean isLoadedFromDb() {
        return loadedFromDb;
    }

    protected void setLoadedFromDb(boolean loadedFromDb) {
        this.loadedFromDb = loadedFromDb;
    }

    public int getId() {
        return id;
    }

}
