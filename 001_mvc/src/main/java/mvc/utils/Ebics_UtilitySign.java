/*
 * Decrypts RSA data with a public key through two cipher wrappers, one with PKCS1 padding and one
 * without, and records the outcome in a static last-error string. Each call clears the error on
 * success; on failure it stores the exception message, logs most exceptions, and returns null.
 */
package mvc.utils;

import java.security.InvalidKeyException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import mvc.crypto.CypherRSAPKCS1;
import mvc.crypto.CypherRSAnoPadding;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Object;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.DataLengthException;

/**
 * Utility pour la signature
 */
public class Ebics_UtilitySign extends Ebics_Object
{
	/**
	 * Logger shared through Ebics_Config.
	 */
	static Logger logger=Ebics_Config.GetLogger();

	/**
	 * Static, so all callers and threads share it; setLastError is an instance method but writes
	 * this same static value.
	 */
	private static String _LastError=null ;
	public static String getLastError() {return _LastError;};
	public void setLastError( String pErr) {_LastError=pErr;};
	
	
	public enum enumAlgo
	{
		/**
		 * The only algorithm constant, with the label "RSA".
		 */
		SIGN_RSA	("RSA")		;
		

	    // The field
	    private String _algo;

	    // The constructor
	    enumAlgo(String pAlgo) 
	    {
	        this._algo = pAlgo;
	    }
 

	    public String getAlgo()
	    {
	        return _algo;
	    }
		
	};
	
	

	public enum enumPadding
	{
		/**
		 * Each constant carries its label, readable through getPadding or the public _padding
		 * field.
		 */
		PADDING_NONE	("NONE")	,
		PADDING_PKCS1	("PKCS1")	;


	    // The field
	    public String _padding;
	    
 
	    // The constructor
	    enumPadding(String pPadding) 
	    {
	        this._padding = pPadding;
	    }
	    
	 
	    public String getPadding()
	    {
	        return _padding;
	    }
	    
		
	};
	
	

	/**
	 * Decode input with RSA, without padding
	 * @param input byte[]
	 * @param keyEnt public key
	 * @return byte[] // return decoded byte[]
	 */
	public static byte[] DecryptCypherpkcs1NoPadding(byte[] input,RSAPublicKey keyEnt)
	{
		CypherRSAnoPadding bcrsapkcs1paddingcipher;

		bcrsapkcs1paddingcipher = new CypherRSAnoPadding();



		byte[] cipherText = null;

		try
		{
			// A new cipher object is built for each call, so init must run before doFinal and no
			// state carries over between calls.
			bcrsapkcs1paddingcipher.init(Cipher.DECRYPT_MODE, keyEnt);
			cipherText= bcrsapkcs1paddingcipher.doFinal(input);
			// Reached only when doFinal succeeds; any caught exception leaves cipherText null.
			_LastError=null;
		}
		catch (InvalidKeyException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (IllegalBlockSizeException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (BadPaddingException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (DataLengthException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}

		return cipherText;
	}

	/**
	 * Decode input with algorithm PKCS1
	 * @param input byte[]
	 * @param keyEnt public key
	 * @return byte[] // return decoded byte[]
	 */
	public static byte[] DecryptCypherpkcs1(byte[] input,RSAPublicKey keyEnt)
	{
		CypherRSAPKCS1 bcrsapkcs1paddingcipher;

		bcrsapkcs1paddingcipher = new CypherRSAPKCS1();

		byte[] cipherText = null;

		try
		{
			bcrsapkcs1paddingcipher.init(Cipher.DECRYPT_MODE, keyEnt);
			cipherText = bcrsapkcs1paddingcipher.doFinal(input);
			_LastError=null;
		}
		catch (InvalidKeyException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (IllegalBlockSizeException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (BadPaddingException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (DataLengthException e)
		{
			logger.log(Level.FATAL,e);
			_LastError=e.getMessage();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Unlike the other failures, an index error is recorded without being logged.
			_LastError=e.getMessage();
		}
		
		return cipherText;
	}
}
