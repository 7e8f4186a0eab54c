/*
 * Reads a certificate from a file and reduces its issuer name to one label, then walks the Windows
 * personal certificate store for a certificate whose subject common name equals a fixed value. For
 * that certificate it checks the signature against each chain entry whose subject label equals its
 * issuer label. Last, it checks the file certificate's signature against the public key of a
 * second certificate file. All results go to the console. Names are reduced to a label by taking
 * the first CN, else the first O, else the first OU.
 */
package dallavio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.x509.X509Name;

public class TEST_AC {

	public TEST_AC() {
		
	}

	public static void main(String[] args) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
		
		String certificatACPath = "c://CA LCL Certificat RGS Usage Mixte.cer";
		String certificatPath = "c://XXX Test Martin Paul MARTIN.cer";

        InputStream inStream = new FileInputStream(certificatPath);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
        X509Name issuerInfo = new X509Name( cert.getIssuerDN().getName() );
        String certificatAC = null;
        
        // Fallback order for the issuer label: an issuer with no CN but O=X gives X, and one with
        // none of CN, O or OU throws CertificateException, which ends main.
        if (issuerInfo.getValues(X509Name.CN).size()>= 1) certificatAC = (String) issuerInfo.getValues(X509Name.CN).get(0);
        else if (issuerInfo.getValues(X509Name.O).size() >= 1) certificatAC = (String) issuerInfo.getValues(X509Name.O).get(0);
        else if (issuerInfo.getValues(X509Name.OU).size() >= 1) certificatAC = (String) issuerInfo.getValues(X509Name.OU).get(0);
        else throw new CertificateException("Pas d'AC trouvé dans ce certificats");
        System.out.println("AC du Certificat: " + certificatAC);
        
        System.out.println("Magasin :WINDOWS-MY");
        // WINDOWS-MY is the current user's personal store on Windows; load takes null stream and
        // password because the entries come from the operating system.
        KeyStore ksMy = KeyStore.getInstance("WINDOWS-MY");
        ksMy.load(null, null);
        X509Certificate certX509 = null;
        
	    Enumeration<String> aliasesMy = ksMy.aliases( );
	    String keyAlias="";
	    String certificatCN="";
	    
	    // Only the store entry whose first subject CN is exactly this text gets the issuer and
	    // chain checks; other entries are only printed.
	    certificatCN="XXX Test Martin Paul MARTIN";
	    do {
	    	keyAlias = aliasesMy.nextElement().toString();
	        certX509 = (X509Certificate)ksMy.getCertificate(keyAlias);
	    	X509Name subjectInfoX509 = new X509Name( certX509.getSubjectDN().getName() );
	        System.out.println( "  alias[" + keyAlias + "]");
	        System.out.println( "     Issuer = " + subjectInfoX509.toString() );
	        if (subjectInfoX509.getValues(X509Name.CN).size()>= 1) {
		        System.out.println( "     CN = " + subjectInfoX509.getValues(X509Name.CN));
		        if (subjectInfoX509.getValues(X509Name.CN).get(0).equals(certificatCN)) {
			       	// issuerInfo and certificatAC are overwritten with the store certificate's
			       	// issuer, using the same CN, O, OU fallback as for the file certificate.
			       	issuerInfo = new X509Name( certX509.getIssuerDN().getName() );
			          
				        if (issuerInfo.getValues(X509Name.CN).size()>= 1) certificatAC = (String) issuerInfo.getValues(X509Name.CN).get(0);
				        else if (issuerInfo.getValues(X509Name.O).size() >= 1) certificatAC = (String) issuerInfo.getValues(X509Name.O).get(0);
				        else if (issuerInfo.getValues(X509Name.OU).size() >= 1) certificatAC = (String) issuerInfo.getValues(X509Name.OU).get(0);
				        else throw new CertificateException("Pas d'AC trouvé dans ce certificats");
				        System.out.println( "     AC = " + certificatAC );
				        
					    // Each chain entry is reduced to a subject label the same way, and an
					    // entry whose label equals the issuer label is taken as the signer to
					    // test.
					    X509Certificate[] CertChain =(X509Certificate[]) (X509Certificate[]) ksMy.getCertificateChain( keyAlias );
					    if( CertChain.length > 0 ){
					    	int i = 0;
							for( i = 0; i < CertChain.length; i++ ){  	
								String certificatAC_AC=null;
					    		X509Name subjectInfo = new X509Name( CertChain[i].getSubjectDN().getName() );
								System.out.println( "     chain[" + i + "] " + subjectInfo);
				   			  	if (subjectInfo.getValues(X509Name.CN).size()>= 1) certificatAC_AC = (String) subjectInfo.getValues(X509Name.CN).get(0);
						        else if (subjectInfo.getValues(X509Name.O).size() >= 1) certificatAC_AC = (String) subjectInfo.getValues(X509Name.O).get(0);
						        else if (subjectInfo.getValues(X509Name.OU).size() >= 1) certificatAC_AC = (String) subjectInfo.getValues(X509Name.OU).get(0);

								if (certificatAC_AC.equals(certificatAC)) {
									try {
										// verify throws SignatureException when the signature was
										// not made with this public key, so the success line
										// prints only after a passing check; failures are printed
										// and the loop goes on to the next entry.
										certX509.verify( CertChain[i].getPublicKey() );
										System.out.println(" ===> Certificat Authentique <===");
									} catch (InvalidKeyException e1) {
										e1.printStackTrace();
									} catch (NoSuchProviderException e1) {
										e1.printStackTrace();
									} catch (SignatureException e1) {
										e1.printStackTrace();
									}
								}
					    	}
					    }
		        }
	        }
	    	
	    } while( aliasesMy.hasMoreElements() );
	    
		// The second file stands for the issuing authority: its public key checks the first file's
		// certificate, independent of the store search above.
		InputStream inStreamAC = new FileInputStream(certificatACPath );
	    CertificateFactory cfAC = CertificateFactory.getInstance("X.509");    
	    X509Certificate certAC = (X509Certificate) cfAC.generateCertificate(inStreamAC);
	    try {
			cert.verify( certAC.getPublicKey() );
			System.out.println(" - Certificat Authentique CERT FIC - ");
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (NoSuchProviderException e1) {
			e1.printStackTrace();
		} catch (SignatureException e1) {
			e1.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        
	    
	}
}
