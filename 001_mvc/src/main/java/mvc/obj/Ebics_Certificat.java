/*
 * Holds a certificate's EBICS public key and exposes it through getPublicKey, next to PKCS#12
 * import and export entry points.
 */
package mvc.obj;

import mvc.obj.ebics.Ebics_PublicKey;

import org.apache.logging.log4j.Logger;

public class Ebics_Certificat {
	Logger logger = Ebics_Config.GetLogger();
	
	private Ebics_PublicKey  _publicKey;
	
	public boolean  ImportPKC12(byte  pData[]) {
		return true;
	}
	
	public byte[] ExportPKC12() {
		return null;
		
	}
	
	public Ebics_PublicKey getPublicKey(){
		return _publicKey;
	}
}
