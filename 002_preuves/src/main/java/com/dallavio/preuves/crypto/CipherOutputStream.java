package com.dallavio.preuves.crypto;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Fait appel à un cipher qui implémente CipherCed pour chiffrer/déchiffrer le flux sur l'outputstream 
 * fourni.
 * @see CedCipher
 *
 */
public class CipherOutputStream extends OutputStream {
	/**
     * the output stream to be filtered
     */
    private final OutputStream out; 
    private CipherCed cipher;

    /**
     * Reused across write(int) calls so that a single byte does not allocate a new array.
     */
    private final byte[] one_byte = new byte[1];
    
    public CipherOutputStream(CipherCed cipher, OutputStream out) {
        this.cipher = cipher;
        this.out = out;
    }
    
    /**
     * Write the specified byte to this output stream through the cipher.
     *
     * @param b the byte.
     */
    public void write(int b) throws IOException {
        one_byte[0] = (byte)b;
        this.write(one_byte, 0, 1);
    }
    /**
     * Clears the cipher so that a later close only closes the underlying stream. Then it closes
     * that stream and rethrows the cause wrapped in an IOException.
     */
    private void CloseHandleAndThrowExcpt(Exception pExcept) throws IOException {
    	cipher=null;
        out.close();
        throw new IOException("Erreur de déchiffrement du flux.",pExcept);
    }
    /**
     * Close the stream. This will close the substream.
     *
     * @exception IOException If an I/O error occurs.
     */
    public void close() throws IOException {
    	// cipher is null after a failed finish. This skips doFinal, so a second close does not try
    	// to finalize again.
    	if (cipher==null) {
    		out.close();
    		return;
    	}
    	try {
            // The final block, with its padding removed, is only written here, so the output stays
            // incomplete until close.
            byte[] w = cipher.doFinal();
            if (w!=null) out.write(w);
        } catch (DataLengthException e) {
        	CloseHandleAndThrowExcpt(e);
		} catch (IllegalStateException e) {
        	CloseHandleAndThrowExcpt(e);
		} catch (InvalidCipherTextException e) {
        	CloseHandleAndThrowExcpt(e);
		}
        out.close();
    }

    /**
     * Each chunk goes through the cipher. Bytes it holds back come out in a later write or at
     * close.
     */
    public void write(byte[] data, int offsetStart, int lengthData) throws IOException {
            byte[] w = cipher.update(data, offsetStart, lengthData);
            if (w!=null) out.write(w);
    }   
}
