/*
 * Holds a character-substitution key over a fixed 66-character alphabet, with a forward map for
 * encoding, its inverse for decoding, and two integer settings, charsToSkip and numCharsSkipped. A
 * key is parsed from the text form "charsToSkip,numCharsSkipped,mapping" or built from an existing
 * map, and toString writes it back in that same form. The maps are exposed through getters and
 * setters; this class applies them to no data itself.
 */
package mci.cnectd.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class EncodeKeyPOJO {
	
    /**
     * Contains 26 upper-case letters, 26 lower-case letters, 10 digits, '+', '/', '=' and a
     * newline, 66 in all. Mapping character i replaces alphabet character i.
     */
    static public final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=\n"; 
    
	static public final String TAG = "cyvanix";
	
	private static final long serialVersionUID = -8338540830872953627L;
    
	private HashMap<Character, Character> encryptConversionHash;
	private HashMap<Character, Character> decryptConversionHash;
	private int charsToSkip;
	private int numCharsSkipped;
	
	public char slashr;
	
	/**
	 * Parses, for example, "3,2," followed by 66 mapping characters into charsToSkip 3 and
	 * numCharsSkipped 2. A missing comma or a non-numeric field fails in substring or parseInt
	 * with a runtime exception; only a wrong mapping length raises InvalidEncryptionKeyException.
	 */
	public EncodeKeyPOJO(String EncryptionKey) throws InvalidEncryptionKeyException{
		if(EncryptionKey == null){
			throw new NullPointerException("No Encryption key found!");
		}
		
		// syntax is charactersToSkip,numberOfNotProcessedCharacters,encryptionKeyString
		int commaLoc = 0;
		commaLoc = EncryptionKey.indexOf(',');
		charsToSkip = Integer.parseInt(EncryptionKey.substring(0, commaLoc));
		int newCommaLoc = commaLoc + 1;
		newCommaLoc = EncryptionKey.indexOf(',', newCommaLoc);
		numCharsSkipped = Integer.parseInt(EncryptionKey.substring(commaLoc + 1, newCommaLoc));
		// Everything after the second comma is the mapping, so the mapping may itself contain
		// commas.
		String conversionString = EncryptionKey.substring(newCommaLoc+1);
		char[] conversionChar = conversionString.toCharArray();
		
		if(conversionChar.length != alphabet.length()){
			throw new InvalidEncryptionKeyException(EncryptionKey);
		}
		
		encryptConversionHash = new HashMap<Character, Character>();
		decryptConversionHash = new HashMap<Character, Character>();
		
		char[] alphaChar  = alphabet.toCharArray();
		for(int i = 0; i < alphaChar.length; i++){
			encryptConversionHash.put(alphaChar[i], conversionChar[i]);
		}
		
		// If the mapping repeats a character, only one alphabet character survives for that value
		// in the inverse map.
		decryptConversionHash = reverse(encryptConversionHash);
	}
	
	/**
	 * Stores the caller's map itself, so later changes to that map affect encoding but not the
	 * decrypt map built here.
	 */
	public EncodeKeyPOJO(HashMap<Character, Character> conversionHash, int charsToSkip, int numCharsSkipped){
		
		encryptConversionHash = conversionHash;
		decryptConversionHash = reverse(conversionHash);
		
		this.charsToSkip = charsToSkip;
		this.numCharsSkipped = numCharsSkipped;
	}
	
	public int getCharsToSkip() {
		return charsToSkip;
	}
	public void setCharsToSkip(int charsToSkip) {
		this.charsToSkip = charsToSkip;
	}
	
	public HashMap<Character, Character> getDecryptConversionHash() {
		return decryptConversionHash;
	}
	
	public void setDecryptConversionHash(
			HashMap<Character, Character> decryptConversionHash) {
		this.decryptConversionHash = decryptConversionHash;
	}
	
	public HashMap<Character, Character> getEncryptConversionHash() {
		return encryptConversionHash;
	}
	
	public void setEncryptConversionHash(
			HashMap<Character, Character> encryptConversionHash) {
		this.encryptConversionHash = encryptConversionHash;
	}
	
	public int getNumCharsSkipped() {
		return numCharsSkipped;
	}
	
	public void setNumCharsSkipped(int numCharsSkipped) {
		this.numCharsSkipped = numCharsSkipped;
	}
    
	/**
	 * Swaps keys and values; when two keys share a value, the one iterated last wins.
	 */
	public static HashMap<Character, Character> reverse(HashMap<Character, Character> map) {
		HashMap<Character, Character> rev = new HashMap<Character, Character>();
		Set<Character> characterKeys = map.keySet();
		Iterator<Character> characterIterator = characterKeys.iterator();
		while (characterIterator.hasNext()) {
			Character key = characterIterator.next();
			rev.put(map.get(key), key);
		}

		return rev;
	}
	
	/**
	 * Produces the same text form the parsing constructor reads. An alphabet character missing
	 * from the map is written as "null".
	 */
	public String toString(){
		StringBuilder out = new StringBuilder();
		out.append(charsToSkip);
		out.append(",");
		out.append(numCharsSkipped);
		out.append(",");

		char alphaChar[] = alphabet.toCharArray();
		for(int i = 0; i < alphaChar.length; i++){
			Character c = encryptConversionHash.get(alphaChar[i]);
			out.append(c);
		}
		
		return out.toString();
	}
	
}
