package mvc.obj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Utilitaires de codage des données EBICS : hexadécimal, base64,
 * compression zlib (OrderData, SignatureData) et gzip (dépôts, relevés).
 */
public class Ebics_UtilityXML {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Hexadécimal (majuscules) ; null donne null */
	public static String toHex(byte[] data) {
		if (data == null) return null;
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops sign extension, so byte -1 gives "FF", not a negative index.
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	public static byte[] fromHex(String hex) {
		if (hex == null) return null;
		// An odd length drops the last character. A non-hex pair throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return data;
	}

	/** Base64 découpé en lignes de 76 caractères */
	public static String EncoderBase64(byte[] data) {
		return EncoderBase64(data, false);
	}

	/** Base64, sur une seule ligne si inLine */
	public static String EncoderBase64(byte[] data, boolean inLine) {
		// The MIME encoder breaks lines every 76 characters with CRLF. The basic encoder adds no
		// breaks.
		Base64.Encoder encoder = inLine ? Base64.getEncoder() : Base64.getMimeEncoder();
		return encoder.encodeToString(data);
	}

	/** Encode un fichier en base64 (lignes de 76 caractères) dans le fichier de sortie */
	public static void EncoderBase64(FileInputStream in, String outFile) throws FileNotFoundException {
		// The wrapped stream writes its final padding only on close, which copy does.
		copyFile(in, Base64.getMimeEncoder().wrap(new FileOutputStream(outFile)));
	}

	/** Encode un fichier en base64 sur une seule ligne dans le fichier de sortie */
	public static void EncoderBase64InLine(FileInputStream in, String outFile) throws FileNotFoundException {
		copyFile(in, Base64.getEncoder().wrap(new FileOutputStream(outFile)));
	}

	/**
	 * IOException is rethrown unchecked. copy closes both streams.
	 */
	private static void copyFile(InputStream in, OutputStream out) {
		try {
			copy(in, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Compression zlib (RFC 1950), celle des OrderData EBICS */
	public static byte[] Zipper(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream writes the final deflate block, so bos is read only after the try.
		try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
			out.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bos.toByteArray();
	}

	/** Décompression zlib */
	public static byte[] DeZipper(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Corrupt input throws UncheckedIOException wrapping the inflater's exception.
		copyFile(new InflaterInputStream(new ByteArrayInputStream(data)), bos);
		return bos.toByteArray();
	}

	/** Décompression zlib dans un fichier */
	public static void DeZipperBig(byte[] data, String outFile) {
		try {
			copy(new InflaterInputStream(new ByteArrayInputStream(data)), new FileOutputStream(outFile));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Décompression zlib d'un fichier dans un autre */
	public static void decompress(File in, String outFile) throws FileNotFoundException {
		copyFile(new InflaterInputStream(new FileInputStream(in)), new FileOutputStream(outFile));
	}

	/** Compression gzip d'un fichier ; rend le nom du fichier ".gz" créé */
	public static String compressGzip(File in) throws IOException {
		String outFile = in.getPath() + ".gz";
		// An existing .gz file of that name is overwritten.
		copy(new FileInputStream(in), new GZIPOutputStream(new FileOutputStream(outFile)));
		return outFile;
	}

	/** Décompression gzip d'un flux dans un fichier */
	public static void decompressGzip(String outFile, InputStream in) throws IOException {
		copy(new GZIPInputStream(in), new FileOutputStream(outFile));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even on failure, including the ones the caller passed in.
		try (InputStream i = in; OutputStream o = out) {
			i.transferTo(o);
		}
	}
}
