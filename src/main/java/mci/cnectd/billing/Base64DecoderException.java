/*
 * A checked exception carrying only a message, thrown by billing Base64.decode on bad input.
 */
package mci.cnectd.billing;

public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
