/*
 * Encodes like mci.cnectd.Base64, but decode turns the platform's unchecked
 * IllegalArgumentException into the checked Base64DecoderException, so callers must handle bad
 * input.
 */
package mci.cnectd.billing;

/**
 * Standard Base64 (+/ alphabet, = padding). Encoded text has no line breaks; decoding skips
 * characters outside the alphabet and reports text that is not Base64 (for example cut short) as
 * a Base64DecoderException.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
