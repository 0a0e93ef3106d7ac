/*
 * Maps an advertisement record to the advertisment table, which is reached through the app's
 * content provider. A record holds a text, an image string and an optional expiry. The StorableCP
 * base does the querying and storing. This class supplies the table name, URI, column list,
 * ContentValues for writes and cursorToObject for reads, whose column order must match
 * getTableFields. The static helpers create a throwaway instance just to reach the base's fromDb,
 * getAll and truncate.
 */
package com.raldelin.zpush.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.raldelin.db.StorableCP;
import com.raldelin.db.ZContentProvider;

import java.util.Date;
import java.util.List;

public class Advertisment extends StorableCP<Advertisment> {

	public static final String TABLE_NAME = "advertisment";
	public static final Uri URI = Uri.parse(ZContentProvider.CONTENT_URI
			+ "/" + TABLE_NAME);

	// Database fields
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_VALIDUNTIL = "valid_until";

	/**
	 * The expiry is kept in valid_until as epoch milliseconds.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" + COLUMN_ID + " integer primary key, "
			+ COLUMN_MESSAGE + " TEXT, " + COLUMN_IMAGE + " TEXT," + COLUMN_VALIDUNTIL + " LONG);";

	private String message;
	private String image;
	private Date validUntil;

	public Advertisment(Context context, int id, String message,
			String image, Date valid_until) {
		super(context);
		this.id = id;
		this.message = message;
		this.image = image;
		this.validUntil = valid_until;
		// Objects built in memory are marked as not loaded from the database; the id-only
		// constructor leaves that flag to cursorToObject, which sets it.
		setLoadedFromDb(false);
	}
	
	public Advertisment(Context context) {
		super(context);
		setLoadedFromDb(false);
	}
	
	public Advertisment(Context context, int id) {
		super(context);
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Date getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	@Override
	public ContentValues getContentValues() {
		// _id is not put into the values, so a write carries only the data columns.
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGE, message);
		values.put(COLUMN_IMAGE, image);
		// A null expiry leaves the column out of the write instead of writing NULL.
		if(validUntil!=null)
			values.put(COLUMN_VALIDUNTIL, validUntil.getTime());
		return values;
	}

	@Override
	protected Advertisment cursorToObject(Cursor cur) {
		// Cursor indexes 0 to 3 follow the getTableFields order: id, message, image, valid_until.
		Advertisment advertisment = new Advertisment(context, cur.getInt(0));
		advertisment.setMessage(cur.getString(1));
		advertisment.setImage(cur.getString(2));
		// A stored NULL is turned back into a null date.
		advertisment.setValidUntil(cur.isNull(3) ? null : new Date(cur.getLong(3)));
		advertisment.setLoadedFromDb(true);
		return advertisment;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Uri getUri() {
		return URI;
	}

	@Override
	protected String[] getTableFields() {
		return new String[]{COLUMN_ID,  COLUMN_MESSAGE, COLUMN_IMAGE, COLUMN_VALIDUNTIL};
	}

	public static Advertisment fromDb(Context context, long id) {
		Advertisment elements = new Advertisment(context);
		return elements.fromDb(id);
		
	}
	public static List<Advertisment> getAll(Context context) {
		Advertisment elements = new Advertisment(context);
		return elements.getAll();
	}

	public static void truncate(Context context) {
		Advertisment elements = new Advertisment(context);
		elements.truncate();
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);

	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// An upgrade drops the table with all its rows and recreates it empty, whatever the two
		// version numbers are.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
