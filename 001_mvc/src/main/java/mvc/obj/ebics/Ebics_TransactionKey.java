/*
 * Encrypts payload bytes under a freshly generated AES key, encrypts that key with an RSA public
 * key, and returns both results together as one Ebics_DoubleByte. The two methods differ only in
 * how the public key arrives: as an RSAPublicKeySpec, or as a ready PublicKey. A new 128-bit key
 * is generated on every call.
 */
package mvc.obj.ebics;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_DoubleByte;
import mvc.utils.Ebics_UtilityCrypt;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Ebics_TransactionKey {
	Logger logger = Ebics_Config.GetLogger();

	/**
	 * Builds the RSA key from the spec. A malformed spec, or any GeneralSecurityException while
	 * encrypting the AES key, is logged as FATAL and rethrown as InvalidKeyException; errors from
	 * encrypting the payload are not caught here.
	 */
	public static Ebics_DoubleByte transactionKeyGenerate(byte[] result,
			RSAPublicKeySpec EncryptionPubKeyInfo)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		Logger log = Ebics_Config.GetLogger();
		Security.addProvider(new BouncyCastleProvider());

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128);
		Key key = keyGenerator.generateKey();
		PublicKey pubKey = null;

		try {
			KeyFactory keyfact = KeyFactory.getInstance("RSA");

			pubKey = keyfact.generatePublic(EncryptionPubKeyInfo);
		} catch (InvalidKeySpecException e) {
			log.log(Level.FATAL, e);
			throw new InvalidKeyException(e);
		}

		byte[] Transactionkey = null;
		try {
			// The raw encoded AES key, 16 bytes for a 128-bit key, is encrypted with the public
			// key, and the same key object then encrypts the payload below.
			Transactionkey = Ebics_UtilityCrypt.encrypt(key.getEncoded(),
					pubKey);
		} catch (GeneralSecurityException e) {
			log.log(Level.FATAL, e);
			throw new InvalidKeyException(e);
		}

		byte[] orderData = null;

		orderData = Ebics_UtilityCrypt.cryptCypherAut(result, key);

		return new Ebics_DoubleByte(Transactionkey, orderData);
	}

	/**
	 * Same as transactionKeyGenerate, except the public key is passed in directly, so there is no
	 * KeyFactory step and no InvalidKeySpecException path.
	 */
	public static Ebics_DoubleByte transactionKeyGenerateReception(
			byte[] result, PublicKey EncryptionPriKey)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		Security.addProvider(new BouncyCastleProvider());

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128);
		Key key = keyGenerator.generateKey();

		byte[] Transactionkey = null;
		try {
			Transactionkey = Ebics_UtilityCrypt.encrypt(key.getEncoded(),
					EncryptionPriKey);
		} catch (GeneralSecurityException e) {
			Logger log = Ebics_Config.GetLogger();
			log.fatal(e);
			throw new InvalidKeyException(e);
		}

		byte[] orderData = null;

		orderData = Ebics_UtilityCrypt.cryptCypherAut(result, key);

		return new Ebics_DoubleByte(Transactionkey, orderData);

	}
}
