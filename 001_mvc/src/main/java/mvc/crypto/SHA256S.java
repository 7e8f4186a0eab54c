package mvc.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;

/**
 * SHA256S is the implementation of SHA256 as an engine.
 * It removes line return (LF, CR and EofFile) during Hashing.
 */
public class SHA256S extends MessageDigestSpi {
	// the standard SHA-256 hash engine
	private MessageDigest md = null;

	public SHA256S() {
		try {
			md = MessageDigest.getInstance("SHA256");
		} catch (GeneralSecurityException gs) {
			// this should not happen
			throw new RuntimeException(gs);
		}
	}

	@Override
	protected byte[] engineDigest() {
		byte[] toReturn = md.digest();
		engineReset();
		return toReturn;
	}

	@Override
	protected void engineReset() {
		md.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		// Bytes 10, 13 and 26 are LF, CR and EOF. They never reach the digest, so "a\r\nb" hashes
		// the same as "ab".
		if (input != 10 && input != 13 && input != 26) {
			md.update(input);
		}
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		// len is now the exclusive end index, e.g. offset 4 and len 3 gives an end of 7.
		len = len + offset;
		int i=0;
		while (offset < len) {
			//search for the first line return character
			for (i = offset; (i < len); i++) {
				byte b = input[i];
				if (b == 10 || b == 13 || b == 26) {
					break;
				}
			}
			//update digest
			if (i > offset) {
				md.update(input, offset, i - offset);
			}
			//search for next non line return character
			for (offset = i + 1; (offset < len); offset++) {
				byte b = input[offset];
				if (b != 10 && b != 13 && b != 26) {
					break;
				}
			}
		}
	}
}
