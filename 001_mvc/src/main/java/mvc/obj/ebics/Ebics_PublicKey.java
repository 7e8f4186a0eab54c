/*
 * Exposes read-only accessors over key data inherited from Ebics_BaseKey: the modulus and public
 * exponent of pkStruct, the certificate as bytes and as an object, and a version string.
 */
package mvc.obj.ebics;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_Config;

import org.apache.logging.log4j.Logger;

public class Ebics_PublicKey extends Ebics_BaseKey{
	Logger logger = Ebics_Config.GetLogger();
	
	public BigInteger getModulo(){
		return pkStruct.getModulus();
	}
	
	public BigInteger getExponent(){
		return this.pkStruct.getPublicExponent();
	}

	public byte[] getCertificat(){
		return this.certX509;
	}
	
	public String getVersion(){
		return this.Cn_Version;
	}

	public X509Certificate getX509Certificate() {
		return this.X509certificat;
	}


}
