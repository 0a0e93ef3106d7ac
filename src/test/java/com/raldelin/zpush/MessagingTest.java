package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.BOB;
import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.raldelin.zpush.connection.GCMInterface;
import com.raldelin.zpush.crypt.Crypter;
import com.raldelin.zpush.entities.Advertisment;
import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Message;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A conversation, compose, receiving pushes and registration. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Saved only as a local contact and never registered with the server, so the server answers a
     * send to her with ERROR.
     */
    private static final String CAROL = "0c0c0c0c-0000-0000-0000-000000000001";

    /**
     * The rule's before() runs ahead of setUp, so the server and its system property already exist
     * when setUp calls GCMInterface.go.
     */
    @Rule
    public final Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        Phone.named("alice");
        GCMInterface.go("reg-bob", BOB, "1.0", "bob");
        // The push id must equal the registration id recorded just above, or sends to bob fail.
        Phone.contact("bob", BOB, "reg-bob");
    }

    /** The push service's part: delivers a push as it reaches the phone's GCMIntentService. */
    private void push(String message) {
        // Package-scoped, so only this app's receivers get the broadcast.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
        receive.setPackage(app().getPackageName());
        receive.putExtra("message", message);
        app().sendBroadcast(receive);
        // Delivering the broadcast makes the receiver start GCMIntentService, but Robolectric only
        // records started services.
        Phone.idle();
        Intent started;
        // Runs each recorded service start by hand until none are left; the second idle then runs
        // whatever its handling posted to the main looper.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        }
        Phone.idle();
    }

    /**
     * The body is encrypted with this phone's device id, the only key under which
     * Crypter.decryptMessage on this phone can read it.
     */
    private static String forThisPhone(String json) throws Exception {
        return Crypter.encryptMessage(json, Util.getDeviceId(app()));
    }

    /**
     * setup() takes the activity through create, start and resume, so its list is already filled.
     */
    private MessageActivity thread(String deviceId) {
        Intent intent = new Intent(app(), MessageActivity.class).putExtra("contact_device_id", deviceId);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private static void type(MessageActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.message_sendtext);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // Robolectric keeps the focus apart from the views
        field.setText(text);
    }

    /**
     * Builds the view of the adapter's last row and reads its date field, which a failed message
     * fills with "Not send" instead of a date.
     */
    private static String lastRowDate(MessageActivity activity) {
        ListView list = activity.getListView();
        return ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                .findViewById(R.id.conversation_date)).getText().toString();
    }

    @Test
    public void sentMessageIsRelayedEncryptedAndArrivesInTheOtherPhonesThread() throws Exception {
        MessageActivity activity = thread(BOB);
        type(activity, "hello :)");
        activity.findViewById(R.id.message_send).performClick();
        // Lets the refresh cycle run so the list shows the new row.
        Phone.refresh();

        // Index 1, because index 0 is the "Start conversation" message that Phone.contact saves.
        Message sent = Message.getMessagesByContactDeviceId(app(), BOB).get(1);
        assertEquals("hello :)", sent.getMessage());
        assertTrue(sent.isOut());
        assertFalse(sent.isError());
        assertEquals(2, activity.getListView().getAdapter().getCount());
        // Each recorded push is {registration id, message}.
        assertEquals("reg-bob", phone.server.getPushes().get(0)[0]);
        String relayed = phone.server.getPushes().get(0)[1];
        // The relayed text was encrypted for bob's device id, so alice's phone gets null back.
        assertNull(Crypter.decryptMessage(app(), relayed));

        // Read before Phone.becomes rewrites the DeviceID preference.
        String alice = Util.getDeviceId(app());
        Phone.becomes(BOB);
        Phone.contact("alice", alice, Util.getIdentifier(app()).getString("k"));
        // The same ciphertext the server relayed, now delivered to the phone that is bob.
        push(relayed);
        Message arrived = Message.getMessagesByContactDeviceId(app(), alice).get(1);
        assertEquals("hello :)", arrived.getMessage());
        assertFalse(arrived.isOut());
    }

    @Test
    public void refusedSendShowsNotSendAndTheMenusResendForwardAndDeleteTheThread() {
        // A push id the server has never recorded.
        Phone.contact("carol", CAROL, "reg-carol");
        MessageActivity activity = thread(CAROL);
        type(activity, "anyone there?");
        activity.findViewById(R.id.message_send).performClick();
        Phone.refresh();
        // Message 1 is the failed one; the server's ERROR reply stores it as an error and nothing
        // is pushed.
        assertTrue(Message.getMessagesByContactDeviceId(app(), CAROL).get(1).isError());
        assertEquals("Not send", lastRowDate(activity));
        assertEquals(0, phone.server.getPushes().size());

        ListView list = activity.getListView();
        // Child 0 is the "Start conversation" row and child 1 the failed message.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Phone.refresh();
        // Three messages: the opening one, the failed one and the new copy that item 3 sends.
        assertEquals(3, Message.getMessagesByContactDeviceId(app(), CAROL).size());

        list.getChildAt(1).performLongClick();
        // Item 1 forwards: ComposeActivity is started with the text in forward_message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("anyone there?", forward.getStringExtra("forward_message"));

        // Forwarding also finishes this thread screen.
        assertTrue(activity.isFinishing());

        // A new activity, since the first is finishing.
        MessageActivity again = thread(CAROL);
        shadowOf(again).clickMenuItem(R.id.menu_delete_thread);
        // The confirmation dialog's positive button carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        List<Message> left = Message.getMessagesByContactDeviceId(app(), CAROL);
        // The delete leaves only the opening message, not an empty thread.
        assertEquals(1, left.size());
        assertEquals("Start conversation", left.get(0).getMessage());
        assertTrue(again.isFinishing());
    }

    @Test
    public void composeSendsToANamedContactAndEmptiesAnUnknownName() {
        ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        AutoCompleteTextView to = (AutoCompleteTextView) compose.findViewById(R.id.compose_to);
        to.setText("bobby");
        // Calls the listener directly to act as the field losing focus; "bobby" matches no contact
        // name, so the field is emptied.
        to.getOnFocusChangeListener().onFocusChange(to, false);
        assertEquals("", to.getText().toString());

        // With the To field emptied, sending is refused with a toast.
        compose.findViewById(R.id.compose_send).performClick();
        assertEquals("This is not a valid contact", ShadowToast.getTextOfLatestToast());

        to.setText("bob");
        ((EditText) compose.findViewById(R.id.compose_message)).setText("lunch?");
        // "bob" now names a saved contact, so the message is stored and relayed to "reg-bob".
        compose.findViewById(R.id.compose_send).performClick();
        assertEquals("lunch?", Message.getMessagesByContactDeviceId(app(), BOB).get(1).getMessage());
        assertEquals("reg-bob", phone.server.getPushes().get(0)[0]);
        // After sending, compose opens bob's thread and finishes.
        Intent next = shadowOf(compose).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BOB, next.getStringExtra("contact_device_id"));
        assertTrue(compose.isFinishing());
    }

    @Test
    public void pushesStoreMessagesNotifyAddContactsAndAds() throws Exception {
        // Kept open so that its list can be checked after the push.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The field s gives the sender's device id, which picks the thread the message is stored
        // in.
        push(forThisPhone("{\"t\":\"message\",\"m\":\"ping\",\"s\":\"" + BOB + "\"}"));
        assertEquals("ping", Message.getMessagesByContactDeviceId(app(), BOB).get(1).getMessage());
        Phone.refresh();
        // Row 0 of the main list previews the newest text.
        assertEquals("ping", ((TextView) main.getListView().getAdapter().getView(0, null, main.getListView())
                .findViewById(R.id.conversation_text)).getText().toString());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(1, notification.number);
        // Tapping the notification opens bob's thread.
        assertEquals(BOB, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("contact_device_id"));
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // Android's pattern: wait 0 ms, vibrate 100 ms, pause 500 ms.
        assertArrayEquals(new long[] { 0, 100, 500 }, shadowOf(vibrator).getPattern());

        String dave = "0d0d0d0d-0000-0000-0000-000000000001";
        // A contact push for a device id that no contact has is stored under its name.
        push(forThisPhone("{\"t\":\"contact\",\"n\":\"dave\",\"k\":\"reg-dave\",\"i\":2,\"d\":\"" + dave
                + "\",\"cb\":\"XXX\"}"));
        assertEquals("dave", Contact.fromDeviceId(app(), dave).getName());

        String bob2 = "0b0b0b0b-0000-0000-0000-000000000002";
        push(forThisPhone("{\"t\":\"contact\",\"n\":\"bob\",\"k\":\"reg-bob2\",\"i\":2,\"d\":\"" + bob2
                + "\",\"cb\":\"XXX\"}"));
        // The name bob is already taken by BOB's contact, and this contact is not stored;
        // ContactDetailActivity is opened for the new device id instead.
        assertNull(Contact.fromDeviceId(app(), bob2));
        Intent save = shadowOf(app()).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(bob2, save.getStringExtra("contact_device_id"));

        // The field v is a time in milliseconds that becomes the ad's validUntil.
        push(forThisPhone("{\"t\":\"advertisment\",\"m\":\"zPush Pro\",\"i\":\"pro.png\",\"v\":1893456000000}"));
        Advertisment ad = Advertisment.getAll(app()).get(0);
        assertEquals("zPush Pro", ad.getMessage());
        assertEquals(new Date(1893456000000L), ad.getValidUntil());
    }

    @Test
    public void registersOnStartAndAtBootAndShowsTheServersMessage() {
        // Starting MainActivity registers with the push service and reports to the server.
        Robolectric.buildActivity(MainActivity.class).setup();
        String registrationId = GCMRegistrar.getRegistrationId(app());
        assertNotEquals("", registrationId);
        // The server welcomes a nick it sees for the first time, and the app shows that reply as a
        // toast.
        assertEquals("Message: Welcome to zPush, alice!", ShadowToast.getTextOfLatestToast());
        // Delivers the registration broadcast, which starts GCMIntentService with the new id.
        Phone.idle();
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(registrationId, registration.getStringExtra("registration_id"));

        // Clearing the push service's preferences forgets the id, so the boot receiver has to
        // register again.
        app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        Phone.idle();
        assertNotEquals("", GCMRegistrar.getRegistrationId(app()));
        assertNotNull(shadowOf(app()).getNextStartedService());
    }
}
