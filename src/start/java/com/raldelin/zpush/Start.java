/*
 * Drives a single Robolectric run of the app. start() prepares the device settings and then builds
 * MainActivity from the package's launch intent. It then follows the chain of started activities,
 * building each from its intent and printing it. show and texts walk each window's view tree
 * depth-first and print every visible TextView.
 */
package com.raldelin.zpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs zPush in its host as a user opens it. The launcher plays the phone's part (an
 * ANDROID_ID, NFC hardware, a notification sound), points the app at the server stand-in
 * (-Dzpush.server, default http://127.0.0.1:8080), starts the launcher activity and prints what
 * each screen that opens shows. It asserts nothing and is no test.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Gives every media source a 500 ms duration and no preparation delay, so the app can
        // prepare and play a sound without a real file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // A value passed with -D is kept; the default is filled in only when none is set.
        System.setProperty("zpush.server", System.getProperty("zpush.server", "http://127.0.0.1:8080"));

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start, post-create, resume and visible, so the screen is laid out
        // before its texts are read.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        show(activity);
        Intent next;
        // The loop ends once the current screen has started nothing more. Earlier screens are not
        // finished; each new one is simply built from its intent.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(classOf(next), next).setup().get();
            show(activity);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Relies on an explicit component. For an implicit intent getComponent() returns null
            // and this line throws NullPointerException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        texts(activity.getWindow().getDecorView(), "  ");
    }

    private static void texts(View view, String indent) {
        // getGlobalVisibleRect is false for hidden or fully clipped views, so their whole subtree
        // is skipped.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in parentheses: an empty field with hint Nickname
            // prints (Nickname), and one with no hint prints (null).
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the output is a flat list in tree order.
                texts(group.getChildAt(i), indent);
            }
        }
    }
}
