/*
 * Drives ContactDetailActivity in save mode from the same extras a scan produces. It then checks
 * the database and the pushes that phone.server records. A successful save stores the contact, a
 * first message and a conversation pointing at that message, and it pushes our encrypted card to
 * the contact's push id. Clashes are answered with dialogs. The second test makes no
 * GCMInterface.go call: it saves the contact, but no push is recorded.
 */
package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.BOB;
import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.raldelin.zpush.connection.GCMInterface;
import com.raldelin.zpush.crypt.Crypter;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving a contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        Phone.named("alice");
    }

    /**
     * Only the nickname and device id vary; the push id and picture are the same on every call.
     */
    private Activity saveScreen(String nickname, String deviceId) {
        Intent intent = new Intent(app(), ContactDetailActivity.class);
        intent.putExtra("save", true);
        intent.putExtra("nickname", nickname);
        intent.putExtra("pushid", "reg-bob");
        intent.putExtra("userimage", R.drawable.thumb_1);
        intent.putExtra("contact_device_id", deviceId);
        return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
    }

    @Test
    public void saveStoresTheContactWithItsThreadAndSendsOurCardBack() throws Exception {
        // Runs before the screen opens, so the card push that follows has a registration on
        // phone.server.
        GCMInterface.go("reg-bob", BOB, "1.0", "bob");
        Activity screen = saveScreen("bob", BOB);
        screen.findViewById(R.id.save_contact).performClick();

        Contact bob = Contact.fromDeviceId(app(), BOB);
        assertEquals("bob", bob.getName());
        assertEquals("reg-bob", bob.getPushId());
        assertEquals(R.drawable.thumb_1, (int) bob.getImageId());
        Message start = Message.getMessagesByContactDeviceId(app(), BOB).get(0);
        assertEquals("Start conversation", start.getMessage());
        // The conversation points at the first message's id.
        assertEquals(start.getId(), (int) Conversation.getAll(app()).get(0).getMessageId());
        assertTrue(screen.isFinishing());

        assertEquals(1, phone.server.getPushes().size());
        assertEquals("reg-bob", phone.server.getPushes().get(0)[0]);
        // Read before Phone.becomes, since decryptMessage and getDeviceId both go by the current
        // phone's device id; the switch lets this phone read what was sealed for BOB.
        String myDeviceId = Util.getDeviceId(app());
        Phone.becomes(BOB);
        JSONObject card = new JSONObject(Crypter.decryptMessage(app(), phone.server.getPushes().get(0)[1]));
        assertEquals("contact", card.getString("t"));
        assertEquals("alice", card.getString("n"));
        assertEquals(myDeviceId, card.getString("d"));
    }

    @Test
    public void knownDeviceOrTakenNicknameGivesADialogAndARefusedCardIsShown() {
        Phone.contact("bob", BOB, "reg-bob");
        // The device is already stored under another nickname, so the dialog appears on opening,
        // without a save click.
        saveScreen("robert", BOB);
        assertEquals("Contact already present with nickname 'bob'. You don't need this contact!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A new device id with the taken nickname tests the nickname check on its own.
        String other = "0b0b0b0b-0000-0000-0000-000000000002";
        Activity screen = saveScreen("bob", other);
        screen.findViewById(R.id.save_contact).performClick();
        assertEquals("Contact with same nickname exists. Change nickname!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(Contact.fromDeviceId(app(), other));

        // Confirming the dialog keeps the screen open, so the nickname can be changed and saved
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(R.id.nickname)).setText("bobby");
        screen.findViewById(R.id.save_contact).performClick();
        Phone.idle();
        assertEquals("bobby", Contact.fromDeviceId(app(), other).getName());
        // The renamed contact is stored, yet nothing was pushed, and the toast reports the card
        // was not sent.
        assertEquals(0, phone.server.getPushes().size());
        assertEquals("Contact not sent", ShadowToast.getTextOfLatestToast());
    }
}
