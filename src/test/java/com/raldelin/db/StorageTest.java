/*
 * Checks the entity storage rules against Robolectric's database. Store inserts once and then
 * updates; lookups return null on a miss; conversations come back ordered by date. Deleting an
 * object that was never stored removes nothing. Per-contact queries and deletes filter by device
 * id. The exact counts assume each test starts with an empty database.
 */
package com.raldelin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.raldelin.zpush.entities.Contact;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage rules that every screen rests on, through the entities as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores at once, so the returned message already carries its row id.
     */
    private Message message(String deviceId, String text) {
        Message message = new Message(context, deviceId, text, false);
        message.store();
        return message;
    }

    @Test
    public void storeInsertsOnceThenUpdatesTheSameRow() {
        Message message = message("dev-1", "first");
        // This id must survive the second store; a second insert would make getAll return two
        // rows.
        int id = message.getId();
        message.setMessage("edited");
        message.setRead(true);
        message.store();

        List<Message> all = Message.getAll(context);
        assertEquals(1, all.size());
        assertEquals(id, all.get(0).getId());
        assertEquals("edited", Message.fromDb(context, id).getMessage());
        assertEquals(true, Message.fromDb(context, id).isRead());
    }

    @Test
    public void lookupsGiveNullWhenNothingMatches() {
        message("dev-1", "hello");
        // A row exists, so the null comes from the unmatched id 999 and not from an empty table.
        assertNull(Message.fromDb(context, 999));
        assertNull(Contact.getByNickName(context, "nobody"));
        assertNull(Conversation.fromMessageId(context, 999));
    }

    @Test
    public void conversationsComeNewestFirst() {
        Conversation older = new Conversation(context, "dev-1", 1);
        // The older conversation is inserted first, so seeing the newer one first shows that order
        // comes from the dates (2000 ms before 1000 ms), not from insertion.
        older.setDate(new Date(1000));
        older.store();
        Conversation newer = new Conversation(context, "dev-2", 2);
        newer.setDate(new Date(2000));
        newer.store();

        List<Conversation> all = Conversation.getAll(context);
        assertEquals("dev-2", all.get(0).getContactDeviceId());
        assertEquals("dev-1", all.get(1).getContactDeviceId());
    }

    @Test
    public void deletingAnObjectNeverStoredDeletesNothing() {
        message("dev-1", "kept");
        // delete reports false, and the stored message of the same device is still there
        // afterwards.
        assertFalse(new Message(context, "dev-1", "never stored", false).delete());
        assertEquals(1, Message.getAll(context).size());
    }

    @Test
    public void maxMessageIdOfAContactIsZeroWithoutMessages() {
        // Checked before any message exists, so the empty case gives 0.
        assertEquals(0, Message.getMaxIdForContactDeviceId(context, "dev-1"));
        message("dev-1", "a");
        Message last = message("dev-1", "b");
        // A message of another device, stored afterwards, must not change dev-1's maximum.
        message("dev-2", "c");
        assertEquals(last.getId(), Message.getMaxIdForContactDeviceId(context, "dev-1"));
    }

    @Test
    public void deleteByDeviceIdTouchesOnlyThatContact() {
        Message one = message("dev-1", "a");
        Message two = message("dev-2", "b");
        new Conversation(context, "dev-1", one.getId()).store();
        new Conversation(context, "dev-2", two.getId()).store();

        // Messages and conversations are deleted by separate calls, so neither delete is expected
        // to cascade to the other.
        Message.deleteByDeviceId(context, "dev-1");
        Conversation.deleteByDeviceId(context, "dev-1");

        assertEquals(0, Message.getMessagesByContactDeviceId(context, "dev-1").size());
        assertEquals(1, Message.getMessagesByContactDeviceId(context, "dev-2").size());
        assertEquals(1, Conversation.getAll(context).size());
        assertEquals("dev-2", Conversation.getAll(context).get(0).getContactDeviceId());
    }
}
