package mvc.utils;

/**
 * Décodage base64 (les fins de ligne des PEM sont tolérées).
 */
public class Base64 {

	public static byte[] decode(String base64) {
		// The MIME decoder skips line breaks and any other character outside the base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(base64);
	}
}
