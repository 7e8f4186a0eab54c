/*
 * Static helpers for RSA encryption and decryption and for AES-CBC encryption and decryption, in
 * memory or from one file into a temporary file. Each AES helper builds a fresh cipher with the
 * shared IV constant and the caller's key, so bytes from cryptCypherAut decrypt through
 * decryptDataAES or DecryptCypherAut under the same key. The transforms requested from "BC" need
 * the Bouncy Castle provider registered, and in this file only deencrypt registers it. Apart from
 * encrypt, which throws, each helper logs or prints a failure and returns null, so callers must
 * check for null.
 */
package mvc.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import mvc.crypto.CypherRSAPKCS1;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Ebics_UtilityCrypt extends Ebics_Object {

    static Logger logger = Ebics_Config.GetLogger();

    /**
     * Every AES helper here uses this IV, so encryptor and decryptor agree on it without sending
     * it alongside the data.
     */
    public static final byte[] IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * "RSA" alone leaves the mode and padding to the default provider. The input must fit in one
     * RSA block or doFinal throws. Failures propagate to the caller rather than turning into null.
     */
    public static byte[] encrypt(byte[] messageBytes, PublicKey key) throws GeneralSecurityException {
	Cipher cipher;
	cipher = Cipher.getInstance("RSA");
	cipher.init(Cipher.ENCRYPT_MODE, key);
	byte[] encrypted = cipher.doFinal(messageBytes);

	return encrypted;
    }

    public enum enumCrypt {
	CRYPT_TRIPLE_DES, CRYPT_AES
    };

    /**
     * ISO10126 padding always adds at least one byte, so output is the input rounded up past the
     * next 16-byte boundary: 20 bytes give 32, and 32 give 48.
     */
    public static byte[] cryptCypherAut(byte[] input, Key keyEnt) {
	Cipher bc = null;
	try {
	    bc = Cipher.getInstance("AES/CBC/ISO10126Padding", "BC");
	    IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
	    bc.init(Cipher.ENCRYPT_MODE, keyEnt, ivParameterSpec);
	    // This array only reserves a size; doFinal returns its own array, which replaces it.
	    byte[] cipherText = new byte[bc.getOutputSize(input.length)];
	    cipherText = bc.doFinal(input);
	    return cipherText;
	} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException
		| InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException
		| BadPaddingException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Each call adds Bouncy Castle again, but addProvider does nothing when that provider is
     * already installed. A wrong key or bad padding is logged at FATAL and gives null.
     */
    public static byte[] deencrypt(byte[] messageBytes, PrivateKey key) {
	Cipher cipher;
	try {
	    java.security.Security.addProvider(new BouncyCastleProvider());
	    cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
	    cipher.init(Cipher.DECRYPT_MODE, key);
	    byte[] encrypted = cipher.doFinal(messageBytes);

	    return encrypted;
	} catch (java.security.GeneralSecurityException GE) {
	    logger.log(Level.FATAL, GE);

	}
	return null;
    }

    /**
     * Inverse of cryptCypherAut. A wrong key or corrupted data usually shows up as
     * BadPaddingException, which is logged, and the result stays null.
     */
    public static byte[] decryptDataAES(byte[] data, Key keyEnt) {
	byte[] Decryptab = null;
	try {
	    Cipher bc = null;
	    bc = Cipher.getInstance("AES/CBC/ISO10126Padding", "BC");
	    IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
	    bc.init(Cipher.DECRYPT_MODE, keyEnt, ivParameterSpec);
	    Decryptab = bc.doFinal(data);

	} catch (InvalidKeyException e) {
	    logger.log(Level.FATAL, e);

	} catch (InvalidAlgorithmParameterException e) {
	    logger.log(Level.FATAL, e);

	} catch (IllegalBlockSizeException e) {
	    logger.log(Level.FATAL, e);

	} catch (BadPaddingException e) {
	    logger.log(Level.FATAL, e);

	} catch (NoSuchPaddingException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (NoSuchProviderException e) {
	    e.printStackTrace();
	}
	return Decryptab;
    }

    /**
     * Decrypts a file into a new temporary file and returns the path of that file.
     */
    public static String DecryptCypherAut(String Fileinput, Key keyEnt, Ebics_Config config) {
	// The temporary ".ordata" path is returned only when every byte was copied and both streams
	// closed; otherwise the caller gets null.
	String cipherText = Ebics_UtilityIO.FileCreateTemp(config, ".ordata");
	byte[] buf = new byte[512];
	boolean ok = false;
	try {
	    /* Decryption */
	    // Open the decrypted output file
	    OutputStream output = new FileOutputStream(cipherText);

	    Cipher bc3 = null;
	    bc3 = Cipher.getInstance("AES/CBC/ISO10126Padding", "BC");
	    IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
	    bc3.init(Cipher.DECRYPT_MODE, keyEnt, ivParameterSpec);
	    OutputStream out = new mvc.crypto.CipherOutputStream(bc3, output);
	    // Open the encrypted input file
	    InputStream in = new FileInputStream(Fileinput);

	    // Transfer bytes from in to out
	    int numRead = 0;
	    // read returns -1 only at end of file, so every chunk, including a short last one, goes
	    // through the cipher stream.
	    while ((numRead = in.read(buf)) >= 0) {
		out.write(buf, 0, numRead);
	    }
	    in.close();
	    out.close();
	    ok = true;

	} catch (java.io.IOException e) {
	    e.printStackTrace();
	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	} catch (InvalidAlgorithmParameterException e) {
	    e.printStackTrace();
	} catch (NoSuchPaddingException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException | NoSuchProviderException e1) {
	    e1.printStackTrace();
	}
	return ok ? cipherText : null;
    }

    /**
     * Runs the input through CypherRSAPKCS1 in encrypt mode with an RSA private key; init or
     * doFinal failures are logged at FATAL and give null.
     */
    public static byte[] cryptCypherpkcs1Aut(byte[] input, RSAPrivateKey keyEnt) {
	CypherRSAPKCS1 bcrsapkcs1paddingcipher = new CypherRSAPKCS1();
	byte[] cipherText = null;
	try {
	    bcrsapkcs1paddingcipher.init(Cipher.ENCRYPT_MODE, keyEnt);
	    cipherText = bcrsapkcs1paddingcipher.doFinal(input);
	} catch (InvalidKeyException e) {
	    logger.log(Level.FATAL, e);

	} catch (IllegalBlockSizeException e) {
	    logger.log(Level.FATAL, e);
	} catch (BadPaddingException e) {
	    logger.log(Level.FATAL, e);
	}

	return cipherText;
    }

}
