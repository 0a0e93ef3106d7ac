package com.raldelin.zpush;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Shows the common emoticons of a text as images.
 */
public class EmoUtil {

	private static final String[] EMOTICONS = { ":)", ":(", ";)", ":D", ":P" };

	private static final int[] IMAGES = { R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink,
			R.drawable.emo_laugh, R.drawable.emo_tongue };

	/**
	 * Returns the text with an ImageSpan over each emoticon, e.g. "hi :)" keeps its five
	 * characters and shows the last two as the smile image.
	 */
	public static Spannable getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int i = 0; i < text.length(); i++) {
			for (int e = 0; e < EMOTICONS.length; e++) {
				if (text.startsWith(EMOTICONS[e], i)) {
					builder.setSpan(new ImageSpan(context, IMAGES[e]), i, i + EMOTICONS[e].length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					i += EMOTICONS[e].length() - 1;
					break;
				}
			}
		}
		return builder;
	}
}
