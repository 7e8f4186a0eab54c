/*
 * Exposes the Bouncy Castle raw RSA engine, which adds no padding, through public init and doFinal
 * calls that wrap its protected engine methods.
 */
package mvc.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;

public class CypherRSAnoPadding extends CipherSpi.NoPadding {
	
	public void init(int opmode, Key key) throws InvalidKeyException {
		
		// Without padding, the input is run through the RSA operation as it stands.
		super.engineInit(opmode, key, new SecureRandom());
	}
	
	public byte[] doFinal(byte[] input) throws IllegalBlockSizeException, BadPaddingException{
		return super.engineDoFinal(input, 0, input.length);
	}
	
	/**
	 * Lets a caller process part of an array without copying it first.
	 */
	public byte[] doFinal(byte[] input, int offset,int length) throws IllegalBlockSizeException, BadPaddingException{
		return super.engineDoFinal(input, offset, length);
	}
}
