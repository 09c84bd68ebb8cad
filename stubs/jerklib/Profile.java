// Stands in for jerklib.Profile of the jerklib IRC library (served by no registry): who the
// user is on IRC and the nicks to try.
package jerklib;

public class Profile {

	final String name;
	final String userName;
	private final String firstNick;
	private final String secondNick;
	private final String thirdNick;
	/** Set by Session once the server has taken a nick. */
	String actualNick;

	/**
	 * name is sent as the real name and userName as the user (ident) part of the hostmask.
	 */
	public Profile(String name, String userName, String nick, String secondNick, String thirdNick) {
		this.name = name;
		this.userName = userName;
		this.firstNick = nick;
		this.secondNick = secondNick;
		this.thirdNick = thirdNick;
		this.actualNick = nick;
	}

	public String getActualNick() {
		return actualNick;
	}

	public String getFirstNick() {
		return firstNick;
	}

	public String getSecondNick() {
		return secondNick;
	}

	public String getThirdNick() {
		return thirdNick;
	}
}
