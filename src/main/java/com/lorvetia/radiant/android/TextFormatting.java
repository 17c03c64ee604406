package com.lorvetia.radiant.android;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

/**
 * Text styling helpers.
 */
public class TextFormatting {

	/**
	 * Applies the styles to the text between the first pair of tokens and removes the tokens.
	 * Text without a pair of tokens is returned as it is.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		int tokenLen = token.length();
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start);
		if (start < tokenLen || end < 0)
			return text;
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		for (CharacterStyle c : cs)
			ssb.setSpan(CharacterStyle.wrap(c), start, end, 0);
		ssb.delete(end, end + tokenLen);
		ssb.delete(start - tokenLen, start);
		return ssb;
	}
}
