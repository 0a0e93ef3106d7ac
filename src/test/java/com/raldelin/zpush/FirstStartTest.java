/*
 * Walks a fresh install through first start. MainActivity opens FirstStartActivity, and the test
 * jumps to the last of its four pages and tries a blank nickname. It then picks a picture and a
 * nickname and checks the stored preferences, the finished screen and the welcome toast.
 */
package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First start. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void firstStartStoresNicknameAndPictureAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstStartActivity.class.getName(), next.getComponent().getClassName());
        FirstStartActivity first = Phone.open(next);
        ViewPager pager = (ViewPager) first.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last page; idling lets the pager create that fragment before its view is
        // read.
        pager.setCurrentItem(3);
        Phone.idle();
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
        EditText nickname = (EditText) page.findViewById(R.id.nickname);

        // Whitespace-only input counts as no nickname: a dialog appears, the screen stays open and
        // first start is still pending.
        nickname.setText("   ");
        page.findViewById(R.id.first_start_done_button).performClick();
        assertEquals("Please select a valid nickname.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(first.isFinishing());
        assertTrue(Util.isFirstStart(app()));

        page.findViewById(R.id.user_image).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Picker item 2 is expected to give thumb_2, as asserted below.
        shadowOf(picker).clickOnItem(2);
        nickname.setText("alice");
        page.findViewById(R.id.first_start_done_button).performClick();
        // Idles so the work queued by the done button runs before the stored values are checked.
        Phone.idle();

        assertFalse(Util.isFirstStart(app()));
        assertEquals("alice", Util.getNick(app()));
        assertEquals(R.drawable.thumb_2, (int) Util.getMyImageId(app()));
        assertTrue(first.isFinishing());
        assertEquals("Message: Welcome to zPush, alice!", ShadowToast.getTextOfLatestToast());
    }
}
