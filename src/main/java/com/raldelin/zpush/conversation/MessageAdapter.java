/*
 * Builds the rows of one conversation's message list. Incoming messages use the left row layout
 * and the contact's picture, and outgoing ones use the right layout and this user's own picture.
 * Showing a message counts as reading it. A message flagged as failed shows a red "Not send" in
 * place of its date.
 */
package com.raldelin.zpush.conversation;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldelin.zpush.EmoUtil;
import com.raldelin.zpush.R;
import com.raldelin.zpush.Util;
import com.raldelin.zpush.entities.Message;

public class MessageAdapter extends ArrayAdapter<Message> {
	private final Context context;
	private final Message[] values;
	private final int inImageId;

	public MessageAdapter(Context context, Message[] values, Integer inImageId) {
		super(context, R.layout.messagerow_left, values);
		this.context = context;
		this.values = values;
		this.inImageId = inImageId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Message message = values[position];
		// Marking happens as rows are drawn and is stored at once, so only messages whose rows
		// have been built become read.
		if(!message.isRead()){
			message.setRead(true);
			message.store();
		}
		View rowView;
		if (!message.isOut()) {
			rowView = inflater.inflate(R.layout.messagerow_left, parent,
					false);
		} else {
			rowView = inflater.inflate(R.layout.messagerow_right, parent,
					false);
		}

		TextView textViewText = (TextView) rowView
				.findViewById(R.id.conversation_text);
		TextView textViewDate = (TextView) rowView
				.findViewById(R.id.conversation_date);
		if (message.isOut()) {
			// The user's own image id is used directly, while the contact's id goes through
			// Util.getImageIdFromOld; an id of 0 keeps the layout's default picture.
			if (Util.getMyImageId(context) != 0) {
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.list_image);
				imageView.setImageResource(Util.getMyImageId(context));
			}
		} else {
			if (inImageId != 0) {
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.list_image);
				imageView.setImageResource(Util.getImageIdFromOld(inImageId));
			}

		}

		textViewText.setText(EmoUtil.getSmiledText(context, message.getMessage()));
		if(message.isError()){
			textViewDate.setTextColor(Color.RED);
			textViewDate.setText("Not send");
		}
		else{
			textViewDate.setText(Util.getDateFormated(message.getDate()));
		}

		rowView.setTag(message);
		return rowView;
	}

}
