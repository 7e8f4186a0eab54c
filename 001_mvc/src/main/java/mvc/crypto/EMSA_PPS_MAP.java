package mvc.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Vérification de l'encodage EMSA-PSS (PKCS#1 v2.1, RFC 8017 §9.1.2) avec MGF1,
 * utilisée pour les signatures A006.
 */
public class EMSA_PPS_MAP {

	/** @param hashAlgorithm nom de l'empreinte ; celle utilisée est le MessageDigest passé à decode */
	public static EMSA_PPS_MAP getInstance(String hashAlgorithm) {
		return new EMSA_PPS_MAP();
	}

	/**
	 * @param mHash empreinte du message
	 * @param EM message encodé (signature déchiffrée sans padding)
	 * @param emBits nombre de bits de EM (taille du module - 1)
	 * @param sLen longueur du sel
	 * @param md fonction de hachage (celle de MGF1)
	 * @return true si EM est l'encodage PSS de mHash
	 */
	public boolean decode(byte[] mHash, byte[] EM, int emBits, int sLen, MessageDigest md) {
		int hLen = md.getDigestLength();
		// emBits is rounded up to whole bytes: emBits 2047 gives emLen 256.
		int emLen = (emBits + 7) / 8;
		if (EM == null || mHash == null || mHash.length != hLen) return false;
		// la signature déchiffrée peut porter des zéros de tête en plus
		if (EM.length > emLen) {
			for (int i = 0; i < EM.length - emLen; i++)
				if (EM[i] != 0) return false;
			EM = Arrays.copyOfRange(EM, EM.length - emLen, EM.length);
		} else if (EM.length < emLen) {
			byte[] tmp = new byte[emLen];
			// A shorter EM is left-padded with zeros up to emLen bytes.
			System.arraycopy(EM, 0, tmp, emLen - EM.length, EM.length);
			EM = tmp;
		}
		// EM must hold the hash, the salt, the 0x01 separator and the 0xBC trailer.
		if (emLen < hLen + sLen + 2) return false;
		if (EM[emLen - 1] != (byte) 0xBC) return false;

		byte[] maskedDB = Arrays.copyOfRange(EM, 0, emLen - hLen - 1);
		byte[] H = Arrays.copyOfRange(EM, emLen - hLen - 1, emLen - 1);
		int zeroBits = 8 * emLen - emBits;
		// The leftmost 8*emLen-emBits bits must be zero: emBits 2047 gives zeroBits 1 and mask
		// 0x80. With zeroBits 0 the mask is 0 and nothing is checked.
		if ((maskedDB[0] & (0xFF << (8 - zeroBits)) & 0xFF) != 0) return false;

		byte[] dbMask = mgf1(H, maskedDB.length, md);
		byte[] DB = new byte[maskedDB.length];
		for (int i = 0; i < DB.length; i++) DB[i] = (byte) (maskedDB[i] ^ dbMask[i]);
		// The same top bits are cleared after unmasking so they do not count in the padding check.
		DB[0] &= (byte) (0xFF >>> zeroBits);

		// DB is psLen zero bytes, then 0x01, then the salt.
		int psLen = emLen - hLen - sLen - 2;
		for (int i = 0; i < psLen; i++)
			if (DB[i] != 0) return false;
		if (DB[psLen] != 0x01) return false;
		byte[] salt = Arrays.copyOfRange(DB, DB.length - sLen, DB.length);

		// mgf1 has used md, so it is reset before hashing M' = 8 zero bytes, mHash and the salt.
		md.reset();
		md.update(new byte[8]);
		md.update(mHash);
		md.update(salt);
		return MessageDigest.isEqual(H, md.digest());
	}

	/**
	 * Joins hash(seed and 4-byte big-endian counter) for counter 0, 1, ... and cuts the result to
	 * length bytes. md is reset at every step.
	 */
	private static byte[] mgf1(byte[] seed, int length, MessageDigest md) {
		byte[] mask = new byte[length];
		int hLen = md.getDigestLength();
		byte[] counter = new byte[4];
		for (int i = 0, pos = 0; pos < length; i++, pos += hLen) {
			counter[0] = (byte) (i >>> 24);
			counter[1] = (byte) (i >>> 16);
			counter[2] = (byte) (i >>> 8);
			counter[3] = (byte) i;
			md.reset();
			md.update(seed);
			md.update(counter);
			byte[] h = md.digest();
			System.arraycopy(h, 0, mask, pos, Math.min(hLen, length - pos));
		}
		return mask;
	}
}
