package com.obdarel.wearable.smartband2.util;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * Splits a name into tokens for sorting and grouping contacts: each Chinese character becomes a
 * PINYIN token carrying its (first) reading in upper case without tones, runs of ASCII letters and
 * digits become one LATIN token, and anything else an UNKNOWN token. The readings come from
 * pinyin4j.
 */
public class PinyinHelper {
	private static final String TAG = "PinyinHelper";

	private static PinyinHelper instance;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static class PinyinToken {
		public static final int LATIN = 1;
		public static final int PINYIN = 2;
		public static final int UNKNOWN = 3;

		/** LATIN, PINYIN or UNKNOWN. */
		public int type;
		/** The original text of the token. */
		public String text;
		/** The reading of a PINYIN token; the text itself for the other types. */
		public String pinyin;

		PinyinToken(int type, String text, String pinyin) {
			this.type = type;
			this.text = text;
			this.pinyin = pinyin;
		}
	}

	private PinyinHelper() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	private static boolean isLatin(char c) {
		return c < 0x80 && Character.isLetterOrDigit(c);
	}

	/**
	 * An empty list for null or empty input.
	 */
	public ArrayList<PinyinToken> toTokens(String input) {
		ArrayList<PinyinToken> tokens = new ArrayList<PinyinToken>();
		if (input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder latin = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (isLatin(c)) {
				latin.append(c);
				continue;
			}
			if (latin.length() > 0) {
				tokens.add(new PinyinToken(PinyinToken.LATIN, latin.toString(), latin.toString()));
				latin.setLength(0);
			}
			String[] readings = null;
			try {
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				Logger.warn(TAG, "toTokens " + e);
			}
			String text = String.valueOf(c);
			if (readings != null && readings.length > 0) {
				tokens.add(new PinyinToken(PinyinToken.PINYIN, text, readings[0]));
			} else {
				tokens.add(new PinyinToken(PinyinToken.UNKNOWN, text, text));
			}
		}
		if (latin.length() > 0) {
			tokens.add(new PinyinToken(PinyinToken.LATIN, latin.toString(), latin.toString()));
		}
		return tokens;
	}
}
