/*
 * Hashes a text with SHA-1 after encoding it as ISO-8859-1, and returns the 20-byte digest as 40
 * lowercase hex characters.
 */
package dallavio.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Empreinte SHA-1 d'un texte, en hexadécimal minuscule.
 */
public class AeSimpleSHA1 {

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1 = md.digest(text.getBytes("iso-8859-1"));
		StringBuilder hex = new StringBuilder();
		// "%02x" writes each byte unsigned and padded to two digits, so a byte of -1 gives "ff".
		for (byte b : sha1)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
