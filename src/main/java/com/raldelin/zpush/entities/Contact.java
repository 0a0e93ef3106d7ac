/*
 * Stores a chat contact in the contacts table behind the app's content provider. A contact has a
 * display name, a push id, a device id, and a picture given as an image id or a path. The
 * StorableCP base runs the queries; this class supplies the column list, the write values and the
 * cursor mapping, which must keep the same column order. Static finders look contacts up by row
 * id, by name or by device id. sendMessage hands a message to SendMessageTask, with the contact's
 * push id as the participants and its device id as the key.
 */
package com.raldelin.zpush.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.raldelin.db.StorableCP;
import com.raldelin.db.ZContentProvider;
import com.raldelin.zpush.Util;
import com.raldelin.zpush.connection.SendMessageTask;

import java.util.List;

public class Contact extends StorableCP<Contact> {

	public static final String TABLE_NAME = "contacts";
	public static final Uri URI = Uri.parse(ZContentProvider.CONTENT_URI
			+ "/" + TABLE_NAME);

	// Database fields
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PUSH_ID="push_id";
	public static final String COLUMN_DEVICE_ID="device_id";
	public static final String COLUMN_IMAGE_ID = "image_id";
	public static final String COLUMN_IMAGE_PATH = "image_path";

	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" + COLUMN_ID + " integer primary key, "
			+ COLUMN_NAME + " TEXT, " + COLUMN_PUSH_ID + " TEXT," +
					COLUMN_DEVICE_ID+" TEXT,"+
					COLUMN_IMAGE_ID + " INTEGER,"+
			COLUMN_IMAGE_PATH +" TEXT);";

	private String name;
	private String pushId;
	private String deviceId;
	private Integer imageId;
	private String imagePath;

	public Contact(Context context, int id, String name, String pushId, Integer imageId) {
		super(context);
		this.id = id;
		this.name = name;
		this.pushId = pushId;
		// deviceId is filled with this device's own id from Util, not from a parameter; a contact
		// for another device needs setDeviceId afterwards.
		this.deviceId =Util.getDeviceId(context);
		this.imageId=imageId;
		setLoadedFromDb(false);
	}
	public Contact(Context context){
		super(context);
		setLoadedFromDb(false);
	}
	/**
	 * Used by cursorToObject, which sets the loaded-from-database flag itself.
	 */
	public Contact(Context context, int id){
		super(context);
		this.id=id;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	

	public String getPushId() {
		return pushId;
	}


	public void setPushId(String pushId) {
		this.pushId = pushId;
	}


	public String getDeviceId() {
		return deviceId;
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public Integer getImageId() {
		return imageId;
	}
	public void setImageId(Integer imageId) {
		this.imageId = imageId;
	}

	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_PUSH_ID, pushId);
		values.put(COLUMN_DEVICE_ID, deviceId);
		values.put(COLUMN_IMAGE_ID ,imageId);
		values.put(COLUMN_IMAGE_PATH, imagePath);
		return values;
	}

	@Override
	protected Contact cursorToObject(Cursor cur) {
		Contact contact = new Contact(context, cur.getInt(0));
		contact.setName(cur.getString(1));
		contact.setPushId(cur.getString(2));
		contact.setDeviceId(cur.getString(3));
		// getInt reads a NULL image_id as 0, which both adapters treat as having no picture.
		contact.setImageId(cur.getInt(4));
		contact.setImagePath(cur.getString(5));
		contact.setLoadedFromDb(true);
		
		return contact;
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
		return new String[]{COLUMN_ID,  COLUMN_NAME
				, COLUMN_PUSH_ID, COLUMN_DEVICE_ID
				, COLUMN_IMAGE_ID, COLUMN_IMAGE_PATH
				};
	}

	public void sendMessage(Message message) {
		try {
			// The task runs asynchronously, so a failed send shows up later as an error flag on
			// the message, not here.
			new SendMessageTask(context,message,this.getPushId(), this.getDeviceId()).execute();
		} catch (Exception e) {

		}
		
	}
	public static Contact fromDb(Context context,
			long id) {
		Contact contact = new Contact(context);
		return contact.fromDb(id);
	}

	public static List<Contact> getAll(Context context) {
		Contact contact = new Contact(context);
		
		return contact.getAll();
	}
	public static void truncate(Context context) {
		Contact contact = new Contact(context);
		contact.truncate();
	}
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);

	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// An upgrade discards all stored contacts.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	public static Contact getByNickName(Context context, String nickName) {
		Contact contact = new Contact(context);
		return contact.findExactOne(Contact.COLUMN_NAME+" = ?", new String[]{nickName});
	}
	public static Contact fromDeviceId(Context context, String contactDeviceId) {
		Contact contact = new Contact(context);
		// Conversation.getContact relies on this lookup to turn a conversation's stored device id
		// into its contact.
		return contact.findExactOne(Contact.COLUMN_DEVICE_ID+ " = ?", new String[]{contactDeviceId});
	}

}
