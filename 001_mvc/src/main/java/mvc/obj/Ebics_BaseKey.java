/*
 * Holds a partner's RSA public key as modulus and exponent, filled through one of two Init
 * overloads. The second overload also stores the certificate bytes, the parsed X509 certificate, a
 * version string and a certificate hash. A nested enum maps the key roles to the short codes AUTH,
 * ENCR and SIGN, and a static helper compares two certificates.
 */
package mvc.obj;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;

import org.apache.logging.log4j.Logger;

public class Ebics_BaseKey {

    Logger  logger = Ebics_Config.GetLogger ();	
	
	protected          RSAPublicKeySpec pkStruct;
	protected          byte[]           certX509 = null;//certificat public 
	protected          String 			Cn_Version;
	protected          String 			Hash_Certificat;
	protected  X509Certificate 			X509certificat;
	

	//-----------------------------------------------------------
	public RSAPublicKeySpec GetStruct ()
	{
	    return pkStruct;
	}
	//-----------------------------------------------------------
	public String GetCnVersion ()
	{
	    return Cn_Version;
	}
	
	public String GetHashCertificat ()
	{
		return Hash_Certificat;
	}
	
	//-----------------------------------------------------------
	public enum enumTypeKey 
	{
		//----- Authentification
		AUTHENTICATION_KEY ("AUTH"),
		//----- Encryption
		ENCRYPTION_KEY ("ENCR"),
		//----- Signature
		SIGNATURE_KEY ("SIGN");

		//-----------------------------------------------------------
		enumTypeKey (String pValue)
		{
			_value = pValue;
		}
		private String _value;

		//-----------------------------------------------------------
		public String getValue ()
		{
			return _value;
		}
		//-----------------------------------------------------------
		public static enumTypeKey getInstance (String pValue)
		{
			// Matching ignores case, so "sign" or "Sign" both give SIGNATURE_KEY; unknown codes
			// return null, and a null argument throws NullPointerException.
			if (pValue.equalsIgnoreCase(AUTHENTICATION_KEY.getValue()))
				return AUTHENTICATION_KEY;
			if (pValue.equalsIgnoreCase(ENCRYPTION_KEY.getValue()))
				return ENCRYPTION_KEY;
			if (pValue.equalsIgnoreCase(SIGNATURE_KEY.getValue()))
				return SIGNATURE_KEY;

			return null;
		}
	}

	/**
	 * Sets only the key spec; the certificate fields keep whatever values they already had.
	 */
	public boolean Init (BigInteger pModulo, BigInteger pExponent) {

		pkStruct = new RSAPublicKeySpec (pModulo, pExponent);

		return true;
	}
	
	
	/**
	 * Stores every argument as given, with no check that the certificate matches the modulus and
	 * exponent.
	 */
	public boolean Init (BigInteger pModulo, BigInteger pExponent, byte[] cert,String version,String HashCert,X509Certificate X509) {

		try
		{
			pkStruct = new RSAPublicKeySpec (pModulo, pExponent);
			certX509=cert;
			Cn_Version=version;
			Hash_Certificat=HashCert;
			X509certificat=X509;
			
		}
		catch (Exception e) {

			logger.log(org.apache.logging.log4j.Level.FATAL, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false at the first difference among public key hash, issuer name, serial number read
	 * as a long, and certificate hash; a null argument throws NullPointerException.
	 */
	public static boolean isCertsEqual(X509Certificate cert1, X509Certificate cert2){
        if (cert1.getPublicKey().hashCode() != cert2.getPublicKey().hashCode())
            return false;
        
        if (cert1.getIssuerDN().getName().compareTo(cert2.getIssuerDN().getName()) != 0)
            return false;
        
        if (cert1.getSerialNumber().longValue() != cert2.getSerialNumber().longValue())
            return false;
        
        if (cert1.hashCode() != cert2.hashCode())
            return false;
            
        return true;
    }
	
}
