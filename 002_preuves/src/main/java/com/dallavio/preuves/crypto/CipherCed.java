package com.dallavio.preuves.crypto;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/** Interface de chiffrage/déchiffrage
 *  Permet de faire le même traitement en appelant les méthodes définies */
public interface CipherCed {
	/**
	 * Contract for ciphers driven by CipherOutputStream. update returns the output for each chunk,
	 * and doFinal flushes the remainder once, at the end.
	 */
	public abstract byte[] doFinal() throws DataLengthException,
			IllegalStateException, InvalidCipherTextException;
	public abstract byte[] update(byte[] data,int offset,int lenght);
	public abstract int getOutputSize(int length);
	public abstract int getBlockSize();
}
