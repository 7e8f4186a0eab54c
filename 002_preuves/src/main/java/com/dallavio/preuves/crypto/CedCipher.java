/*
 * Decrypts AES-CBC data with X9.23 padding, wrapping the Bouncy Castle padded buffered cipher so
 * each step returns a new byte array. The factory builds and initialises it; then update runs for
 * each chunk and doFinal runs once, as CipherOutputStream does on write and on close.
 */
package com.dallavio.preuves.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.X923Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CedCipher extends PaddedBufferedBlockCipher implements CipherCed {
	private CedCipher(CBCBlockCipher blockcipher, BlockCipherPadding padding) {
		super(blockcipher, padding);
	}
	/**
	 * Déchiffrage AES vers clair avec padding X923
	 * @return le cipher initialisé en déchiffrement
	 */
	public static CedCipher createAESCBCX923Padding(KeyParameter pKey) {
		// Rijndael with a 128-bit block is AES, so blocks here are 16 bytes.
		CedCipher bcblockcipher = new CedCipher(new CBCBlockCipher(new RijndaelEngine(128)), new X923Padding());
		/** Clef et IV */
		CipherParameters ivAndKey = new ParametersWithIV(pKey,CedCryptoConstants.CED_CRYPTO_IV);
		/** Initialisation du chiffrage en AES CBC Padding X923 pour déchiffrage AES CBC X923padding*/
		bcblockcipher.init(false, ivAndKey);
		return bcblockcipher;
	}
	public byte[] doFinal() throws DataLengthException, IllegalStateException, InvalidCipherTextException {
		// In decryption doFinal emits at most one block, so 32 bytes is enough; a final block
		// carrying 4 padding bytes returns 12 bytes after the copy.
		int minSize = super.getBlockSize()  * 2;
		byte[] outBuf = new byte[minSize];        
		int outLen = super.doFinal(outBuf, 0);
		return Arrays.copyOf(outBuf, outLen);
	}
	public byte[] update(byte[] data,int offset,int lenght) {
		// The size counts bytes already buffered and holds back a full last block for doFinal, so
		// 32 bytes fed into an empty buffer yield 16.
		int minSize = super.getUpdateOutputSize(lenght);
		byte[] outBuf = new byte[minSize];        
		super.processBytes(data, offset, lenght, outBuf, 0);
		return outBuf;
	}
}
