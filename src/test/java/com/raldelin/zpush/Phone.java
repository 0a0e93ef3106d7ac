package com.raldelin.zpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;
import com.raldelin.zpush.notification.NotificationHelper;
import com.raldelin.zpush.server.ZPushServer;

import java.io.IOException;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's and the host's part in the tests: a fresh app process on a phone with an
 * ANDROID_ID and a notification sound, pointed at a server stand-in of its own.
 */
final class Phone extends ExternalResource {

    static final String BOB = "0b0b0b0b-0000-0000-0000-000000000001";

    /** The server stand-in that the app talks to. */
    ZPushServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh process and phone, and its server. */
    @Override
    protected void before() throws IOException {
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "goTaskStarted", false);
        RefreshableListActivity.setMessageRecieved(false);
        RefreshableListActivity.requestResume(false);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // AsyncTasks run on the calling thread, so a task is done when the call that starts it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ZPushServer(0);
        System.setProperty("zpush.server", "http://127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** The user has been through first start with this nickname. */
    static void named(String nickname) {
        Util.setFirstStartDone(app(), nickname, 0);
    }

    /** Makes this phone the one with that device id. */
    static void becomes(String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("DeviceID", deviceId).commit();
    }

    /** A contact saved as ContactDetailActivity saves one, with its "Start conversation" thread. */
    static Contact contact(String name, String deviceId, String pushId) {
        Contact contact = new Contact(app());
        contact.setName(name);
        contact.setDeviceId(deviceId);
        contact.setPushId(pushId);
        contact.setImageId(1);
        contact.store();
        Message message = new Message(app(), deviceId, "Start conversation", false);
        message.store();
        new Conversation(app(), deviceId, message.getId()).store();
        return contact;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the list screens' refresh cycle run once. */
    static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            return (T) Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a TextView under the view shows this text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
