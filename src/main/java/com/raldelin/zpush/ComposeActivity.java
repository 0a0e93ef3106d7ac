/*
 * Screen for writing a new or forwarded message to a saved contact. onCreate fills validContacts
 * with every contact name; that array feeds both the recipient autocomplete and the Validator.
 * FocusListener runs validation when the recipient field loses focus, and fixText blanks any text
 * that is not an exact name. Sending stores the message and passes it to the contact. It then
 * replaces that contact's conversation row with one pointing at the new message, opens the message
 * screen for the device and finishes this activity.
 */
package com.raldelin.zpush;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

import java.util.Arrays;
import java.util.List;

public class ComposeActivity extends SherlockActivity {
    
    /**
     * Contact names in the order Contact.getAll returns them, until the Validator sorts the array
     * in place.
     */
    private String[] validContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_compose);
        Intent intent = getIntent();
        // A "forward_message" extra pre-fills the body and switches the title.
        if (intent.hasExtra("forward_message")) {
            getSupportActionBar().setTitle("Forward message");
            EditText message = (EditText)findViewById(R.id.compose_message);
            message.setText(intent.getStringExtra("forward_message"));
        } else {
            getSupportActionBar().setTitle("New message");
        }
        List<Contact> contacts = Contact.getAll(this);
        validContacts = new String[contacts.size()];
        int i = 0;
        // Index i walks the array in step with the contacts returned, one name per slot.
        for (Contact contact : Contact.getAll(this)) {
            validContacts[i] = contact.getName();
            i++;
        }
        AutoCompleteTextView autocomplete = (AutoCompleteTextView) findViewById(R.id.compose_to);
        autocomplete.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                validContacts));
        autocomplete.setValidator(new Validator());
        autocomplete.setOnFocusChangeListener(new FocusListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton sendButton = (ImageButton)findViewById(R.id.compose_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EditText to = (EditText)findViewById(R.id.compose_to);
                boolean validContact = false;
                // Exact, case-sensitive match against a known name; anything else clears the field
                // and shows a toast.
                for (int i = 0; i < validContacts.length; i++) {
                    if (validContacts[i].equals(to.getText().toString())) {
                        validContact = true;
                        break;
                    }
                }
                if (validContact) {
                    EditText message = (EditText)findViewById(R.id.compose_message);
                    // An empty body sends nothing and gives no feedback.
                    if (message.getText().length() == 0) {
                        return;
                    }
                    Contact contact = Contact.getByNickName(ComposeActivity.this, to.getText().toString());
                    Message messageDb = new Message(ComposeActivity.this, contact
                            .getDeviceId(), message.getText().toString(), true);
                    messageDb.store();
                    contact.sendMessage(messageDb);
                    // Deleting first leaves a single conversation row per device. The new row
                    // points at the newest message through messageDb.getId(), which holds the
                    // inserted row id only because store() ran above.
                    Conversation.deleteByDeviceId(ComposeActivity.this, messageDb.getContactDeviceId());
                    Conversation conversationDb = new Conversation(ComposeActivity.this, messageDb
                            .getContactDeviceId(), messageDb.getId());
                    conversationDb.store();
                    Intent intent = new Intent(ComposeActivity.this, MessageActivity.class);
                    intent.putExtra("contact_device_id", contact.getDeviceId());
                    ComposeActivity.this.startActivity(intent);
                    ComposeActivity.this.finish();
                } else {
                    to.setText("");
                    try {
                        // Any exception from showing the toast is caught and discarded.
                        Toast.makeText(ComposeActivity.this, "This is not a valid contact", Toast.LENGTH_SHORT)
                                .show();
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up navigates to the parent activity declared for this screen.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    class Validator implements AutoCompleteTextView.Validator {

        @Override
        public boolean isValid(CharSequence text) {
            boolean ret = false;
            // Sorting reorders the shared array on every check; the send handler's linear scan
            // does not depend on the order.
            Arrays.sort(validContacts);
            for (int i = 0; i < validContacts.length; i++) {
                if (validContacts[i].equals(text.toString())) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            Log.v("Test", "Returning fixed text");
            // Returning an empty string clears a recipient that failed validation.
            return "";
        }

    }

    class FocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.v("Test", "Focus changed");
            // Validation runs only when focus leaves the recipient field, not on every keystroke.
            if (v.getId() == R.id.compose_to && !hasFocus) {
                Log.v("Test", "Performing validation");
                ((AutoCompleteTextView)v).performValidation();
            }

        }

    }

}
