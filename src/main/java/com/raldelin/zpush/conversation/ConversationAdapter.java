/*
 * Builds the rows of the conversation list. Each row shows the contact's name, a shortened preview
 * of the conversation's last message with smileys, its formatted date, a message count and the
 * contact's picture. Rows with unread messages get the white color resource as background, and the
 * others keep the layout's own background. Each row view is tagged with its Conversation, so the
 * Conversation can be read back from the view.
 */
package com.raldelin.zpush.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelin.zpush.EmoUtil;
import com.raldelin.zpush.R;
import com.raldelin.zpush.Util;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

public class ConversationAdapter extends ArrayAdapter<Conversation>{
	private final Context context;
	private final Conversation[] values;

	public ConversationAdapter(Context context, Conversation[] values) {
		super(context, R.layout.conversationrow, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Conversation conv = values[position];
		Contact c = conv.getContact(context);
		Message lastMessage = conv.getMessage(context);
		// Each call inflates a fresh row and runs several database lookups: contact, last message,
		// message count and the unread check.
		View rowView = inflater.inflate(R.layout.conversationrow, parent, false);
		if(conv.hasUnreadMessages()){
			rowView.setBackgroundResource(R.color.white);
		}
		TextView textViewText = (TextView) rowView.findViewById(R.id.conversation_text);  
		TextView textViewNickName = (TextView) rowView.findViewById(R.id.conversation_nickname);
		TextView textViewDate = (TextView) rowView.findViewById(R.id.conversation_date);
		TextView textViewCount = (TextView) rowView.findViewById(R.id.conversation_count);
		// The count is the number of all stored messages for the contact's device id, not just the
		// unread ones.
		textViewCount.setText(""+Message.getMessagesByContactDeviceId(context, c.getDeviceId()).size());

		if(c.getImageId()!=0){
			ImageView imageView = (ImageView) rowView.findViewById(R.id.list_image);
			imageView.setImageResource(Util.getImageIdFromOld(c.getImageId()));
		}
		String text = lastMessage.getMessage();
		// Example: a 60-character text becomes its first 50 characters plus "...", 53 characters
		// in all; a text of exactly 50 is kept whole.
		if (text.length()>50)
			text=text.substring(0,50)+"...";
		textViewText.setText(EmoUtil.getSmiledText(context, text));
		textViewNickName.setText(c.getName());
		textViewDate.setText(
				Util.getDateFormated(conv.getDate())
				);


		rowView.setTag(conv);
		return rowView;
	} 
}
