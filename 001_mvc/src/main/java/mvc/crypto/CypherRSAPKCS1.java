/*
 * Exposes the Bouncy Castle RSA PKCS#1 v1.5 engine through public init and doFinal methods, so it
 * can be called without a Cipher object.
 */
package mvc.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;

public class CypherRSAPKCS1 extends CipherSpi.PKCS1v1_5Padding {

	public void init(int opmode, Key key) throws InvalidKeyException {

		// A fresh SecureRandom supplies the random padding bytes that encryption needs.
		super.engineInit(opmode, key, new SecureRandom());
	}

	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException,
			BadPaddingException {
		return super.engineDoFinal(input, 0, input.length);
	}
}
