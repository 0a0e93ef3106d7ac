/*
 * Maps one chat message to a row of the message table and back. getContentValues turns the fields
 * into column values, and cursorToObject rebuilds a Message from a cursor by column position. The
 * static helpers create a throwaway Message only to reach the inherited lookup, find and truncate
 * methods. Other queries and deletes go through the content resolver at URI. onCreate and
 * onUpgrade build the table, and any version change drops every stored message.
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

/**
 * Store messages in local database
 *
 */
public class Message extends StorableCP<Message> {
	
	public final static String TABLE_NAME = "message";
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_CONTACT_DEVICE_ID = "contact_device_id";
	public final static String COLUMN_MESSAGE = "message";
	public final static String COLUMN_DATETIME = "datetime";
	public final static String COLUMN_READ = "read";
	public final static String COLUMN_OUT = "out";
	public final static String COLUMN_ERROR = "error";
	private final static String DATABASE_CREATE = "create table " + TABLE_NAME + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_CONTACT_DEVICE_ID + " TEXT, "
			+ COLUMN_MESSAGE + " TEXT,"
			+ COLUMN_DATETIME + " LONG,"
			+ COLUMN_READ + " INTEGER,"
			+ COLUMN_OUT + " INTEGER,"
			+ COLUMN_ERROR + " INTEGER"
			+ ");";
	/**
	 * Provider base URI plus "/message"; every resolver query and delete in this class targets it.
	 */
	public final static Uri URI = Uri.parse(ZContentProvider.CONTENT_URI+"/"+TABLE_NAME);
	
	private String contactDeviceId;
	/**
	 * Filled lazily by getContact from contactDeviceId and kept afterwards; setContact replaces it
	 * directly.
	 */
	private Contact contact;
	private String message;
	private Date datetime;
	private boolean read = false;
	private boolean out = false;
	private boolean error = false;
	
	/**
	 * Generate a new Message instance that is not loaded from the database
	 * @param context
	 */
	public Message(Context context) {
		super(context);
		setLoadedFromDb(false);
	}
	
	/**
	 * Generate a new instance of Message with his database id
	 * @param context
	 * @param id
	 */
	public Message(Context context, int id) {
		super(context);
		// Sets only the id; the other fields keep their defaults until a caller such as
		// cursorToObject fills them.
		this.id = id;
	}
	
	public Message(Context context, String mContactDeviceId, String mMessage, boolean mOut) {
		super(context);
		contactDeviceId = mContactDeviceId;
		message = mMessage;
		out = mOut;
		error = false;
		// The time is taken at construction, so a message built now and saved later keeps its
		// creation time.
		datetime = new Date();
		setLoadedFromDb(false);
	}

	public String getContactDeviceId() {
		return contactDeviceId;
	}
	public void setContactDeviceId(String contactDeviceId) {
		this.contactDeviceId = contactDeviceId;
	}	
	public Contact getContact(Context context) {
		// Only a null cache triggers the lookup, so a lookup that returns null is repeated on the
		// next call.
		if (contact == null)
			contact = Contact.fromDeviceId(context, contactDeviceId);
		return contact;
	}		
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String messageText) {
		this.message = messageText;
	}
	public Date getDate() {
		return datetime;
	}
	public void setDate(Date date) {
		this.datetime = date;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
	public boolean isOut() {
		return out;
	}
	public void setOut(boolean mOut) {
		this.out = mOut;
	}
	public boolean isError() {
		return error;
	}
	public void setError(boolean mError) {
		this.error = mError;
	}

	/**
	 * @return the values to store for this message
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACT_DEVICE_ID, contactDeviceId);
		values.put(COLUMN_MESSAGE, this.message);
		if (this.datetime != null) {
			// Stored as epoch milliseconds, e.g. a Date of 1000 ms stores 1000. When datetime is null
			// the column is left out.
			values.put(COLUMN_DATETIME, datetime.getTime());
		}
		// Booleans are bound as 1 or 0 in the INTEGER columns, which cursorToObject reads back by
		// comparing with 1.
		values.put(COLUMN_READ, read);
		values.put(COLUMN_OUT, out);
		values.put(COLUMN_ERROR, error);		
		
		return values;
	}

	@Override
	protected Message cursorToObject(Cursor cursor) {
		// Columns are read by position 0 to 6, so the cursor must follow the getTableFields order.
		Message message = new Message(context, cursor.getInt(0));
		message.setContactDeviceId(cursor.getString(1));
		message.setMessage(cursor.getString(2));
		// Inverse of getContentValues: stored epoch milliseconds become a Date again.
		message.setDate(new Date(cursor.getLong(3)));
		message.setRead(cursor.getInt(4) == 1);
		message.setOut(cursor.getInt(5) == 1);
		message.setError(cursor.getInt(6) == 1);
		// Unlike the id-only constructor, this marks the rebuilt object as loaded from the
		// database.
		message.setLoadedFromDb(true);
		return message;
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
		// The position of each name here must match the index cursorToObject reads it from;
		// reordering breaks that mapping.
		return new String[] {     
				  COLUMN_ID,
				  COLUMN_CONTACT_DEVICE_ID,
				  COLUMN_MESSAGE,
				  COLUMN_DATETIME,
				  COLUMN_READ,
				  COLUMN_OUT,
				  COLUMN_ERROR
	      };
	}
	public static Message fromDb(Context context, long id) {
		// The instance is used only to call the inherited lookup; nothing set on it here is
		// stored.
		Message message = new Message(context);
		return message.fromDb(id);
	}
	public static List<Message> getAll(Context context) {	
		Message message = new Message(context);
		return message.getAll();
	}
	
	public static void truncate( Context context) {
		Message message = new Message(context);
		message.truncate();
	}		
	/**
	 * Creates the message table
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);		 
	}
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table with all its rows regardless of the versions, then recreates an empty
		// one.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Get all messages by deviceContactId, oldest first
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static List<Message> getMessagesByContactDeviceId(Context context, String deviceId) {
		Message message = new Message(context);
		String where = Message.COLUMN_CONTACT_DEVICE_ID + " = ? ";
		String[] params = new String[]{deviceId}; 		
		// The device id is bound as a parameter; sorting on the epoch milliseconds gives oldest
		// first.
		return message.find(where, params, COLUMN_DATETIME+ " asc");
	}
	/**
	 * Get the max id stored from the contact with contactDeviceId
	 * @param context
	 * @param deviceId
	 * @return
	 */
	public static int getMaxIdForContactDeviceId(Context context, String deviceId) {
		Cursor cursor = null;
		Integer maxId = 0;
		 try {
			 // max() yields at most one row, so the loop below reads a single value.
			 cursor = context.getContentResolver().query(URI, 
						new String[] { "max("+COLUMN_ID+")" },
						COLUMN_CONTACT_DEVICE_ID +" = ?",
						new String[] {deviceId},
						null);
			 // maxId keeps its default of 0 only when the cursor has no row at all.
			 if (cursor.moveToFirst()) {
					do {
						maxId = cursor.getInt(0);
					} while (cursor.moveToNext());
				}
		} finally {
			// Closing in finally releases the cursor even when reading throws.
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
		 return maxId;
	}
	/**
	 * Delete all messages of the contact with the given device id
	 * @param context
	 * @param id
	 */
	public static void deleteByDeviceId(Context context, String id) {		
		context.getContentResolver().delete(URI,
				COLUMN_CONTACT_DEVICE_ID + " = ?",
				new String[] { id+"" });
	}
}
