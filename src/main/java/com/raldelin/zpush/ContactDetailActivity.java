/*
 * Screen for saving a contact whose nickname, push id, device id and image arrive as intent
 * extras. If a contact with that device id already exists, it only shows a dialog whose Ok closes
 * the screen. Otherwise the save button stores the contact and seeds a "Start conversation"
 * message with a conversation row pointing at it. It can also send our own contact details back to
 * the push id, and it calls MainActivity.requestResume before finishing.
 */
package com.raldelin.zpush;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.raldelin.zpush.connection.SendMyContactTask;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

public class ContactDetailActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contact_detail);
        Intent intent = this.getIntent();
        boolean save = intent.getBooleanExtra("save", false);
        final CheckBox checkbox = (CheckBox) findViewById(R.id.send_back);
        // Send-back starts checked; when fromCallback is set below, the box is forced off and
        // disabled, so no SendMyContactTask runs.
        checkbox.setChecked(true);
        if (save) {
            getSupportActionBar().setTitle("Save contact");
        }
        String nickName = intent.getStringExtra("nickname");
        final String pushId = intent.getStringExtra("pushid");
        final String deviceId = intent.getStringExtra("contact_device_id");
        Contact existingContact = Contact.fromDeviceId(this, deviceId);
        // Falls back to R.drawable.ic_contact_hq when no image extra is supplied; the same id is
        // later stored on the contact.
        final int userimage = intent.getIntExtra("userimage", R.drawable.ic_contact_hq);
        boolean fromCallback = intent.getBooleanExtra("fromCallback", false);
        ImageView image = (ImageView) this.findViewById(R.id.user_image);
        image.setImageResource(userimage);
        if (fromCallback) {
            checkbox.setChecked(false);
            checkbox.setClickable(false);
            checkbox.setEnabled(false);
        }
        EditText editText = (EditText) findViewById(R.id.nickname);
        editText.setText(nickName);
        // Duplicate device id: the Ok button finishes the activity, and the save button never gets
        // a listener.
        if (existingContact != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(String.format("Contact already present with nickname '%s'. You don't need this contact!",
                    existingContact.getName())).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactDetailActivity.this.finish();
                }
            }).show();
        } else {
            Button saveButton = (Button) findViewById(R.id.save_contact);
            saveButton.setFocusableInTouchMode(true);
            // Giving the button focus keeps the nickname field from taking initial focus.
            saveButton.requestFocus();
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditText nickname = (EditText) findViewById(R.id.nickname);
                    // Nicknames must be unique. A clash shows a dialog and saves nothing, so the
                    // nickname can be changed.
                    Contact contact = Contact.getByNickName(ContactDetailActivity.this, nickname.getText().toString());
                    if (contact != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailActivity.this);
                        builder.setMessage("Contact with same nickname exists. Change nickname!").setPositiveButton(
                                "Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        contact = new Contact(ContactDetailActivity.this);
                        contact.setName(nickname.getText().toString());
                        contact.setDeviceId(deviceId);
                        contact.setPushId(pushId);
                        contact.setImageId(userimage);
                        contact.store();
                        // The seed message is stored before the conversation row so its id exists.
                        // The old conversation for the device is deleted so only one row remains
                        // per device.
                        Message messageDb = new Message(ContactDetailActivity.this, contact.getDeviceId(),
                                "Start conversation", false);
                        messageDb.store();
                        Conversation.deleteByDeviceId(ContactDetailActivity.this, messageDb.getContactDeviceId());
                        Conversation conversationDb = new Conversation(ContactDetailActivity.this, messageDb
                                .getContactDeviceId(), messageDb.getId());
                        conversationDb.store();
                        // The checkbox is read when Save is clicked, so the user's last choice
                        // counts.
                        if (checkbox.isChecked()) {
                            SendMyContactTask sendMyContactTask = new SendMyContactTask(ContactDetailActivity.this, pushId,
                                    contact.getDeviceId());
                            sendMyContactTask.execute();
                        }
                        MainActivity.requestResume(true);
                        ContactDetailActivity.this.finish();
                    }
                }
            });
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
