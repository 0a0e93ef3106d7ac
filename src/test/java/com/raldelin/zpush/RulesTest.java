/*
 * Tests rules that need no screen: Crypter's encryption keyed by device id, EmoUtil's emoticon
 * spans and ConversationAdapter's preview cut. Each test gets a fresh process from the Phone rule.
 */
package com.raldelin.zpush;

import static com.raldelin.zpush.Phone.BOB;
import static com.raldelin.zpush.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.raldelin.zpush.conversation.ConversationAdapter;
import com.raldelin.zpush.crypt.Crypter;
import com.raldelin.zpush.entities.Conversation;
import com.raldelin.zpush.entities.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the screens: encryption between phones, emoticons and the list preview. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void onlyThePhoneItIsForReadsAMessage() throws Exception {
        String text = "{\"t\":\"message\",\"m\":\"secret\"}";
        String sealed = Crypter.encryptMessage(text, Util.getDeviceId(app()));
        assertNotEquals(text, sealed);
        // A message encrypted with this phone's own device id decrypts back to the same text.
        assertEquals(text, Crypter.decryptMessage(app(), sealed));

        // Encrypted for another device id, the message decrypts to null instead of throwing, and
        // text that isn't a message does the same.
        assertNull(Crypter.decryptMessage(app(),
                Crypter.encryptMessage(text, BOB)));
        assertNull(Crypter.decryptMessage(app(), "not a message"));
    }

    @Test
    public void emoticonsBecomeImageSpans() {
        // Five faces; the trailing ":-" is not one, so it gets no span.
        Spanned text = EmoUtil.getSmiledText(app(), "hi :) ;) :( :D :P :-");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(5, spans.length);
        // The spans cover the original characters and the text itself is unchanged.
        assertEquals("hi :) ;) :( :D :P :-", text.toString());
        // The first face ":)" follows "hi ", so its span runs from 3 to 5.
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));
        assertEquals(0, EmoUtil.getSmiledText(app(), "no faces").getSpans(0, 8, ImageSpan.class).length);
    }

    @Test
    public void previewIsCutAtFiftyCharacters() {
        Phone.contact("bob", BOB, "reg-bob");
        String fifty = "12345678901234567890123456789012345678901234567890";
        assertEquals(fifty, preview(fifty));
        // Sixty characters are cut to the first fifty plus "...", while exactly fifty are kept
        // whole.
        assertEquals(fifty + "...", preview(fifty + "1234567890"));
    }

    /**
     * Stores the message and renders row 0 of a one-row ConversationAdapter with no parent view.
     */
    private static String preview(String text) {
        Message message = new Message(app(), BOB, text, false);
        message.store();
        Conversation conversation = new Conversation(app(), BOB, message.getId());
        TextView view = (TextView) new ConversationAdapter(app(), new Conversation[] { conversation })
                .getView(0, null, null).findViewById(R.id.conversation_text);
        return view.getText().toString();
    }
}
