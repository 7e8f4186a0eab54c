package com.dallavio.preuves.crypto;

/**
 * Constantes du chiffrement AES CBC des fichiers de données (vecteur d'initialisation nul, comme EBICS E002).
 */
public class CedCryptoConstants {

	/**
	 * 16 zero bytes, one AES block.
	 */
	public static final byte[] CED_CRYPTO_IV = new byte[16];
}
