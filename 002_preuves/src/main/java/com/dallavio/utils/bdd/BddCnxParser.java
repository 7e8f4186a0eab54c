/*
 * Turns a connection string into the values that BddCnx.open takes. The string first goes through
 * GestMdpPmf.decodeBddCnx, is split on ';', and each key=value piece is matched by its prefix.
 * When SSL is on, the PEM file named by ssl-ca is written as a JKS trust store in the temporary
 * folder, and a file named by ssl-cert goes into a second store. Unknown pieces are gathered as
 * '&'-prefixed URL parameters. peParseCnxString returns false on the first failure.
 */
package com.dallavio.utils.bdd;

import com.dallavio.commun.gestmdppmf.GestMdpPmf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lecture d'une chaîne de connexion "host=..;base=..;user=..;pass=..[;ssl=1;ssl-ca=..;serverTimezone=..;autres]"
 */
public class BddCnxParser {

	 private static Logger _logger = LoggerFactory.getLogger(BddCnxParser.class);
	/////////////////////////////////////////
	/// Interaction
	
	
	// répertoire des magasins temporaires
	String vcTmpDir;
	
	String vchost=null;
	public String gethost () {return vchost;}

	public String getBaseName () {return vcBaseName;}
	
	public String getUser ()     {return vcUser;}
	
	public String getPass ()     {return vcPass;}
	
	public Boolean getSslEnable ()    {return vcSslEnable;}
	
	public String getAcTrustKeyStorePath () {return vcAcTrustKeyStorePath;}
	
	public String getAdditionnalsParams () {return vcAdditionnalsParams;}

	String vcBaseName="";
	String vcUser="";
	String vcPass="";
	String vcSsl="";
	Boolean vcSslEnable=false;
	String  vcAcTrustPemPath="";
	String  vcAcTrustKeyStorePath="";
	/**
	 * Store password of both generated JKS files; getVcAcTrustPemPwd returns it so it can be
	 * passed along with the trust store path.
	 */
	String  vcAcTrustPemPwd="MyJksPasswd";
	String  vcCertPemPath="";
	String  vcCertPemPwd="";
	String  vcCertKeyStorePath="";
	String  vcServerTimeZone="";
	String  vcAdditionnalsParams="";
	
	
	
	public String getServerTimeZone() {return vcServerTimeZone;}

	
	public String getVcAcTrustPemPwd() {return  vcAcTrustPemPwd ;}

	
	
///////////////////////////////////////////
/// Creation
		
	public BddCnxParser(String pTmpDir)
	{
		this.vcTmpDir=pTmpDir;
	}	
	
	/**
	 * Fields are not reset between calls, so a second call on the same instance starts from the
	 * earlier values and appends further pieces to vcAdditionnalsParams.
	 */
	public boolean peParseCnxString(String cnxString) {
        _logger.info( "[BDD > --- init connexion");
		if (cnxString==null) 
		   {
	            _logger.warn("cnxBase: La chaine de connexion est vide");
			   return false;
		   }
			   
		String[]  params=null;
		
		try {
			params=GestMdpPmf.decodeBddCnx(cnxString).split(";");
		} catch (Exception e1) {
			e1.printStackTrace();
            _logger.warn("cnxBase: Erreur de décodage de la chaine de connexion chiffrée");
			return false;
		}
		
		// At least four pieces are required, as in "host=h;base=b;user=u;pass=p". Whether those
		// four keys are really present is only checked at the end.
		if (params.length<4)
		{
            _logger.warn("cnxBase: La chaine de connexion est incorrecte");
			return false;
		}

	

		String keystoreFile="";
		
		for (String str : params)
		{
			// Each value is taken after the first '=', so a value may itself contain '=', as in
			// "pass=a=b", which gives "a=b".
			if (str.startsWith("host="  )) vchost=str.substring(str.indexOf("=")+1);
			else if (str.startsWith("base=")) vcBaseName=str.substring(str.indexOf("=")+1);
			else if (str.startsWith("user="))  vcUser=str.substring(str.indexOf("=")+1);
			else if (str.startsWith("pass="))  vcPass=str.substring(str.indexOf("=")+1);
			else if (str.startsWith("ssl="))   {  vcSsl=str.substring(str.indexOf("=")+1); if ("1".equals(vcSsl)) vcSslEnable=true; }
			else if (str.startsWith("serverTimezone=")) vcServerTimeZone=str.substring(str.indexOf("=")+1);
			else if (str.startsWith("ssl-ca=")) { vcAcTrustPemPath=str.substring(str.indexOf("=")+1); 	
			
					// vcSslEnable is read while the loop runs, so ssl=1 must come before ssl-ca.
					// With "ssl-ca=x;ssl=1", no trust store is created.
					if (vcSslEnable && !vcAcTrustPemPath.isEmpty() ) {
						try {
							   // Export certificat
							keystoreFile= File.createTempFile("cnx", ".jks", new File(vcTmpDir)).getPath();
							   // createTempFile only reserves a unique name in vcTmpDir. The empty
							   // file is removed here, and store recreates it below.
							   if (Files.exists(Paths.get(keystoreFile)))
								   Files.delete(Paths.get(keystoreFile)); // clean persistant Keystore termp
							   
					            _logger.warn("création du keystore");

							   if (Files.exists(Paths.get(vcAcTrustPemPath)))
							   {
								    KeyStore keystore = KeyStore.getInstance("JKS");
								    // load(null) initialises an empty keystore, which must happen
								    // before entries are added.
								    keystore.load(null); 

								 
								    InputStream certInput=new FileInputStream(vcAcTrustPemPath);

								    CertificateFactory cf = CertificateFactory.getInstance("X.509");
								 
								    // Chaine de certificats
								    Collection<? extends Certificate> certificateChainCollection =  cf.generateCertificates(certInput);
								 
								    // Each certificate in the PEM file gets its own alias: ca0,
								    // ca1, and so on for a chain.
								    int indexCa = 0;

								    Iterator<? extends Certificate> chainIterator = certificateChainCollection.iterator();
								    while(chainIterator.hasNext())
								        keystore.setCertificateEntry("ca" + indexCa++, chainIterator.next());
								     

								    // create output file stream 
								    FileOutputStream ostream = new FileOutputStream(keystoreFile);
								    // store the keystore in desired location
								    keystore.store(ostream, vcAcTrustPemPwd.toCharArray()  );
								    certInput.close(); 
								    ostream.close();
								    // The path is set only after the store is written, so the
								    // getter returns "" when SSL is off or no ssl-ca is given.
								    vcAcTrustKeyStorePath=keystoreFile;
							   }
							   else {
									 _logger.warn("Impossible de trouver le certificat Trust "+vcAcTrustPemPath);
									 return false;
								   }
							   		 
						} catch (Exception e) {
							 _logger.warn("Fail to create ACTrustedKeystore for Bdd connexion : "+e.getMessage());
							 return false;
						}
						
					}
		     
			} 
			else if (str.startsWith("ssl-cert=")) { vcCertPemPath=str.substring(str.indexOf("=")+1);}
			else if (str.startsWith("ssl-key=")) {vcCertPemPwd=str.substring(str.indexOf("=")+1);}
			
			else {
				// An unknown piece such as "useUnicode=true" becomes "&useUnicode=true", ready to
				// append to the JDBC URL.
				vcAdditionnalsParams+= "&"+str;
				
			}
			
		}
		
		
		///////////////////// Client certificat
		
		
		if (!vcCertPemPath.isEmpty()  ) {
			// This step does not depend on the ssl flag: any ssl-cert piece leads to a keystore,
			// stored with the same password as the trust store.
			try {
				   // Export certificat
					keystoreFile= File.createTempFile("cnx", ".jks", new File(vcTmpDir)).getPath();
					if (Files.exists(Paths.get(keystoreFile)))
						Files.delete(Paths.get(keystoreFile)); // clean persistant Keystore termp
					
			        _logger.warn("création du keystore");

					if (Files.exists(Paths.get(vcCertPemPath)))
					{
						KeyStore keystore = KeyStore.getInstance("JKS");
						keystore.load(null); 
						
						InputStream certInput=new FileInputStream(vcCertPemPath);
						
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						
						// Chaine de certificats
						Collection certificateChainCollection =  cf.generateCertificates(certInput);
						
						int indexCa = 0;
						 
						Iterator chainIterator = certificateChainCollection.iterator();
						while(chainIterator.hasNext())
							keystore.setCertificateEntry("ca" + indexCa++, (Certificate) chainIterator.next());
						
						
						// create output file stream 
						FileOutputStream ostream = new FileOutputStream(keystoreFile);
						// store the keystore in desired location
						keystore.store(ostream, vcAcTrustPemPwd.toCharArray()  );
						certInput.close(); 
						ostream.close();
						vcCertKeyStorePath=keystoreFile;
					}
					else {
						_logger.warn("Impossible de trouver le certificat client "+vcCertPemPath);
						return false;
					}

			} catch (Exception e) {
				_logger.warn("Fail to create Client Keystore for Bdd connexion : "+e.getMessage());
				return false;
			}
			
		}
		
		
		
		
		// The required values are checked last, so temporary keystores may already be written when
		// false is returned. An empty pass= also fails here.
		if (vchost == null
			 || vchost.isEmpty() 
			 || vcBaseName.isEmpty() 
			 || vcUser.isEmpty() 
			 || vcPass.isEmpty() )
		{
			_logger.warn("Chaine de connexion incomplète");
		    return false;	
		}
		    
		return true;
		
	}
}
