/*
 * Checked exception raised when a key's mapping length is wrong; its message carries the whole key
 * text.
 */
package mci.cnectd.db;

public class InvalidEncryptionKeyException extends Exception{
	private static final long serialVersionUID = 4098867127640141475L;
	
	private String EncryptionKey;
	
	public InvalidEncryptionKeyException(String EncryptionKey){
		this.EncryptionKey = EncryptionKey;
	}
	
	public String getMessage(){
		return "Invalid ExncryptionKey["+this.EncryptionKey+"]";
	}
}
