/*
 * Checks MainActivity's conversation list. With no conversations the empty layout's text is shown.
 * A stored conversation gives one row with nickname, last text, a count and a white background. A
 * long press followed by the delete choice removes the contact with its messages and conversation,
 * and the empty layout returns.
 */
package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.BOB;
import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The conversation list, and deleting a contact from it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        Phone.named("alice");
    }

    @Test
    public void listShowsOneRowPerConversationAndTheEmptyLayoutWithout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.shows(main.findViewById(android.R.id.content),
                "No contacts yet. Add one with Scan QR code from the menu, or touch phones with NFC on."));

        Phone.contact("bob", BOB, "reg-bob");
        Message message = new Message(app(), BOB, "See you at 8 :)", false);
        message.store();
        // BOB's conversations are replaced by one that points at this message, so the row shows
        // this message's text.
        Conversation.deleteByDeviceId(app(), BOB);
        new Conversation(app(), BOB, message.getId()).store();
        // Both static flags are set before Phone.refresh, so the already open main rebuilds its
        // list.
        MainActivity.setMessageRecieved(true);
        MainActivity.requestResume(true);
        Phone.refresh();

        ListView list = main.getListView();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.conversation_nickname)).getText().toString());
        assertEquals("See you at 8 :)", ((TextView) row.findViewById(R.id.conversation_text)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.conversation_count)).getText().toString());
        // The row is an opaque white ColorDrawable, 0xFFFFFFFF in ARGB.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void longPressDeletesTheContactWithItsThread() {
        Phone.contact("bob", BOB, "reg-bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        // The list holds only BOB's row, so it is child 0.
        list.getChildAt(0).performLongClick();
        // Item 0 of the row's dialog is the delete choice; a second dialog confirms it with its
        // positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.refresh();

        assertNull(Contact.fromDeviceId(app(), BOB));
        assertEquals(0, Message.getMessagesByContactDeviceId(app(), BOB).size());
        assertEquals(0, Conversation.getAll(app()).size());
        assertTrue(Phone.shows(main.findViewById(android.R.id.content),
                "No contacts yet. Add one with Scan QR code from the menu, or touch phones with NFC on."));
    }
}
