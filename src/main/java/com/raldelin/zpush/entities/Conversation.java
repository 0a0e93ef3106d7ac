/*
 * Keeps one summary row per conversation in the conversation table behind the content provider.
 * Each row holds the contact's device id, the id of the message the summary points to, and a
 * timestamp. The contact and the message are loaded from those ids the first time they are asked
 * for and then cached in the object. Query results from the StorableCP base are sorted by the
 * clause getOrder returns, newest first. Static helpers find a summary by message id, count or
 * delete summaries by contact device id, and check for unread messages.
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

public class Conversation extends StorableCP<Conversation> {

	public static final String TABLE_NAME = "conversation";
	public static final Uri URI = Uri.parse(ZContentProvider.CONTENT_URI
			+ "/" + TABLE_NAME);
	
	// Database fields
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CONTACT_DEVICE_ID = "contact_device_id";
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_DATETIME = "datetime";

	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME + "(" + COLUMN_ID + " integer primary key, "
			+ COLUMN_CONTACT_DEVICE_ID + " TEXT, " + COLUMN_MESSAGE_ID + " INTEGER,"+COLUMN_DATETIME+" LONG);";

	private String contactDeviceId;
	private Integer messageId;
	private Date date;
	private Message message=null;
	public Conversation(Context context){
		super(context);
		setLoadedFromDb(false);
	}
	public Conversation(Context context, int id){
		super(context);
		this.id=id;
	}
	/**
	 * The timestamp is set to the current time when a summary is created in memory.
	 */
	public Conversation(Context context, String contactDeviceId, Integer messageId) {
		super(context);
		this.contactDeviceId = contactDeviceId;
		this.messageId = messageId;
		this.date = new Date();
		setLoadedFromDb(false);
	}
	
	public String getContactDeviceId() {
		return contactDeviceId;
	}
	public void setContactDeviceId(String contactDeviceId) {
		this.contactDeviceId = contactDeviceId;
	}
	/**
	 * Cache for getContact; it is not refreshed if contactDeviceId changes after the first lookup.
	 */
	private Contact contact=null;
	public Contact getContact(Context context) {
		if(contact==null)
			contact = Contact.fromDeviceId(context, contactDeviceId);
		return contact;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
	}
	
	public Message getMessage(Context context) {
		if(message==null)
			message = Message.fromDb(context, messageId.intValue());
		return message;
	}
	public void setMessage(Message message) {
		this.message = message;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CONTACT_DEVICE_ID, contactDeviceId);
		values.put(COLUMN_MESSAGE_ID, messageId);
		// A null date leaves datetime out of the write.
		if(date!=null)
			values.put(COLUMN_DATETIME, date.getTime());
		return values;
	}

	@Override
	protected Conversation cursorToObject(Cursor cur) {
		Conversation conversation = new Conversation(context, cur.getInt(0));
		conversation.setContactDeviceId(cur.getString(1));
		conversation.setMessageId(cur.getInt(2));
		// A NULL datetime reads as 0 and so becomes the epoch; Advertisment keeps a NULL as a null
		// date instead.
		conversation.setDate(new Date(cur.getLong(3)));
		conversation.setLoadedFromDb(true);
		return conversation;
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
		return new String[]{COLUMN_ID,  COLUMN_CONTACT_DEVICE_ID
				, COLUMN_MESSAGE_ID, COLUMN_DATETIME
				};
	}

	public static Conversation fromDb(Context context, long id) {
		Conversation conv = new Conversation(context);
		return conv.fromDb(id);
	}
	public static List<Conversation> getAll(Context context) {
		Conversation stor = new Conversation(context);
		return stor.getAll();
	}

	public static void truncate(Context context) {
		Conversation stor = new Conversation(context);
		stor.truncate();
		
	}
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		
	}
	public static Conversation fromMessageId(Context context, int id) {
		Conversation stor = new Conversation(context);
		return stor.findExactOne(COLUMN_MESSAGE_ID+" = ?", new String[]{id+""});
		
	}
	public static void deleteByDeviceId(Context context, String contactDeviceId) {
		// Deletes through the ContentResolver without loading any objects, removing every summary
		// for that device id.
		context.getContentResolver().delete(URI, COLUMN_CONTACT_DEVICE_ID + " = ?", new String[]{String.valueOf(contactDeviceId)});
		
	}
	public static Integer getMessageCount(Context context, String contactDeviceId) {
		Conversation stor = new Conversation(context);
		// Counts the conversation rows for the device id, not messages, by loading all of them and
		// taking the size of the list.
		return stor.find(COLUMN_CONTACT_DEVICE_ID + " = ?", new String[]{contactDeviceId}).size();
	}
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	@Override
	protected String getOrder() {
		// The sort clause returned here is datetime descending, so the newest entries come first.
		return COLUMN_DATETIME + " desc";
	}
	public boolean hasUnreadMessages(){
		Message m = new Message(context);
		// An unread message is a messages row for this device id whose read column is stored as 0.
		// The column names are written out literally here instead of through constants.
		List<Message> listUnreadMessages = m.find("contact_device_id = ? AND read = ?"
				, new String[]{contactDeviceId+"","0"});
		return listUnreadMessages.size()>0;
	}
}
