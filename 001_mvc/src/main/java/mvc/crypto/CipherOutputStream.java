/*
 * Wraps an OutputStream so that written bytes pass through a javax.crypto Cipher before reaching
 * it. Each write goes through Cipher.update, and close runs doFinal to emit the last block before
 * closing the wrapped stream, so the cipher must be initialized before the first write.
 */
package mvc.crypto;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.DataLengthException;

public class CipherOutputStream extends OutputStream {
	private final OutputStream out;
	private Cipher cipher;
	private final byte[] one_byte = new byte[1];

	public CipherOutputStream(Cipher c, OutputStream out) {
		this.cipher = c;
		this.out = out;
	}

	/**
	 * Single bytes go through the array path by way of a reused one-element buffer.
	 */
	public void write(int b) throws IOException {
		one_byte[0] = (byte) b;
		write(one_byte, 0, 1);
	}

	public void close() throws IOException {
		// With no cipher there is nothing to finish, so only the wrapped stream is closed.
		if (cipher == null) {
			out.close();
			return;
		}
		byte[] w;

		try {
			w = cipher.doFinal();
			if (w != null) {
				out.write(w);
			}
		} catch (DataLengthException e) {
			throw new IOException(e);
		} catch (IllegalStateException e) {
			throw new IOException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IOException(e);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		} finally {
			// The wrapped stream is closed even when doFinal throws.
			out.close();
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// A block cipher may hold input back until a full block is ready, in which case update
		// returns null and nothing is written.
		byte[] w = cipher.update(b, off, len);
		if (w != null) {
			out.write(w);
		}
	}


}
