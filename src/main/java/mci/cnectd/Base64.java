/*
 * A thin wrapper over android.util.Base64. NO_WRAP keeps encoded output on one line so it fits in
 * a single form field, and decode uses the DEFAULT flags.
 */
package mci.cnectd;

/**
 * Standard Base64 (+/ alphabet, = padding) for images and message bodies sent as form fields.
 * Encoded text has no line breaks; decoding skips characters outside the alphabet.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException if the text is not valid Base64 (for example cut short)
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
