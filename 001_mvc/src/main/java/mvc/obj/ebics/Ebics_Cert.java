/*
 * Wraps one X.509 certificate read either from a byte array or from a file, and exposes the issuer
 * and subject names, the serial number, a SHA-256 fingerprint and whether the certificate verifies
 * against its own key. Parsing is lazy and normally happens once. Each getter calls initCert,
 * which returns at once when _cert is already set, so the first successful parse also logs the
 * details and fills _fields. isMapped compares those fields with expected values from the caller,
 * keeps the outcome for isMapped(), and leaves a mismatch message for getLastError.
 */
package mvc.obj.ebics;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import mvc.obj.Ebics_Config;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class Ebics_Cert
{

  /**
   * Parsed certificate, null until initCert succeeds. The null check in initCert on this field is
   * what lets later getters reuse it instead of parsing again.
   */
  private X509Certificate	_cert										   = null;
  public final static String FIELD_HASH					= "HASH";   
  public final static String FIELD_AC						= "AC";   
  public final static String FIELD_EMAIL					= "EMAIL";   
  public final static String FIELD_CN						= "CN";   
  public final static String FIELD_OU						= "OU";   
  public final static String FIELD_SERIAL				= "SERIAL";

  private final static String FIELD_SEPARATOR	= "/";   

  /**
   * Extracted values keyed by the FIELD_ constants, filled by initCert and read by mapped. A field
   * whose getter returned null gets no entry, so looking it up yields null.
   */
  private HashMap<String,String> _fields		 = new HashMap<String,String>();	
  
  private boolean							_bAccepted						 = false;
  private String							_strCompare;		
  /**
   * Set on each successful parse: true unless verifying the certificate with its own public key
   * raised a SignatureException.
   */
  private boolean							_autosign						 ;	

  public byte[] data;

  public String certFile;


	
	public byte[] modulus;
	public BigInteger modulus_bigint;
	public int modulus_size;
	public byte[] exponent;
	public BigInteger exponent_bigint;
	public int exponent_size;
	public String hash;
	public String version;
	public X509Certificate x509Cert;
	
  
	public Ebics_Cert() 
  {
  }
	
  public Ebics_Cert(byte[] data) 
  { 
		this.data							  = data;
    
    // Parses at once with a hexadecimal serial. A parse failure is only logged, so callers check
    // isCert afterwards.
    initCert(); 
	}
	
  public Ebics_Cert(String filename) 
  { 
		this.certFile							= filename;
    
    initCert(); 
	}
	
  
  public boolean isCert()
  {
    return _cert != null;
  }
  
	private boolean initCert(){
		return initCert(16);
	}
	/**
	 * Loads _cert from data when that is non-null, otherwise from certFile, then logs the details
	 * and stores the fields; SerialFormat is the radix used for the SERIAL entry. Every exception
	 * is logged rather than thrown, and the result only says whether a certificate is now held.
	 * When both sources are null it returns false, and every getter then returns null.
	 */
	private boolean initCert(int SerialFormat) 
	{
		try 
		{
			// Because this block is skipped when _cert is already set, the fields and the serial
			// radix from the first parse stay in place until mapped clears _cert.
			if (_cert == null) 
			{
				if (data!=null)
        {
	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        ByteArrayInputStream bais = new ByteArrayInputStream(data);
	        this._cert = (X509Certificate)cf.generateCertificate(bais);
        }
				else if (certFile!=null)
        {
	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        FileInputStream fis = new FileInputStream(certFile);
	        this._cert = (X509Certificate)cf.generateCertificate(fis);
        }
				
				
				if (this._cert!=null)
				{

					this._autosign = true;
          try 
          {
            PublicKey key = this._cert.getPublicKey();
            // Verifying with the certificate's own key succeeds only for a self-signed
            // certificate. Only a SignatureException clears _autosign; the other failures are
            // logged and leave it true.
            this._cert.verify(key);
          } 
          catch (InvalidKeyException e) 
          {
    				Ebics_Config.GetLogger().info("(u-ike) invalid key: " + e.getMessage());
          }
          catch(CertificateException e)
          {
					  Ebics_Config.GetLogger().info("(u-ce) cert invalid: " + e.getMessage());
          }
          catch (NoSuchAlgorithmException e) 
          {
					  Ebics_Config.GetLogger().info("(u-nsae) Algo unknown: " + e.getMessage());
          }
          catch (NoSuchProviderException e) 
          {
					  Ebics_Config.GetLogger().info("(u-nspe) Provider unknown: " + e.getMessage());
          }
          catch(SignatureException e)
          {
            // not signed by its own key: issued by a trusted authority
            this._autosign = false;
          }
          catch(Exception e)
          {
    				Ebics_Config.GetLogger().info("(u-e) exception: y" + e.getMessage());
          }
            
				        

		// The getters called below re-enter initCert(), which returns at once because _cert is
		// already set.
		Logger logger = Ebics_Config.GetLogger();
		
					logger.info("*** Type de certificat: " + (_autosign?"Auto Signé":"de Confiance"));
					logger.info("   cert  : " + (_autosign?"autogené":"de confiance"));
					logger.info("   AC    : " + getAC());
					logger.info("   CN    : " + getCN());
					logger.info("   OU    : " + getOU());
					logger.info("   Email : " + getEmail());
					logger.info("   Serial: " + getSerial(SerialFormat));
					logger.info("   Hash  : " + getHash());
          
          
          // Null results are left out of the map. An existing key is overwritten, so a later parse
          // replaces the earlier SERIAL value.
          String field;
          if ((field = getAC())!=null)
            _fields.put(FIELD_AC					,field);

          if ((field = getCN())!=null)
            _fields.put(FIELD_CN					,field);
            
          if ((field = getOU())!=null)
            _fields.put(FIELD_OU					,field);
            
          if ((field = getEmail())!=null)
            _fields.put(FIELD_EMAIL				,field);

          if ((field = getSerial(SerialFormat))!=null)
            _fields.put(FIELD_SERIAL			,field);
            
          if ((field = getHash())!=null)
            _fields.put(FIELD_HASH				,field);
				}
			}
		} catch (CertificateException e) {
			Ebics_Config.GetLogger().error("cert: " + e.getMessage());
		} catch (FileNotFoundException e) {
			Ebics_Config.GetLogger().error("cert: " + e.getMessage());
		} catch (Exception e) {
			Ebics_Config.GetLogger().error("cert: " + e.getMessage());
		}

		return _cert != null;
	}
  


  /**
   * Issuer name for display: the first CN of the issuer DN, else the first O, else the first OU,
   * else null. It is also null when no certificate loads.
   */
  public String getAC()
  {

  	String certificatAC = null;    	
  	X509Name issuerInfo = null;
  	if (initCert())
  	{
  	  {

  	    issuerInfo = new X509Name(_cert.getIssuerDN().getName());
	      if (issuerInfo.getValues(X509Name.CN).size()>=1)
	      {
	        certificatAC = (String)issuerInfo.getValues(X509Name.CN).get(0);
	      }
	      else if (issuerInfo.getValues(X509Name.O).size()>=1)
	      {
	        certificatAC = (String)issuerInfo.getValues(X509Name.O).get(0);
	      }
	      else if (issuerInfo.getValues(X509Name.OU).size()>=1)
	      {
	        certificatAC = (String)issuerInfo.getValues(X509Name.OU).get(0);
	      } 
      }

  	}
  	  
    return certificatAC;
    
  }  
  
  /**
   * Hexadecimal serial, so a serial of 255 gives "ff".
   */
  public String getSerial()
  {
  	if (initCert())
    {
      return _cert.getSerialNumber().toString(16);
    }
    else
      return null;
  }
  /**
   * Same as getSerial() but with the radix chosen by the caller: radix 10 turns 255 into "255",
   * the form that mapped stores.
   */
  public String getSerial(int radix)
  {
  	if (initCert())
    {
      return _cert.getSerialNumber().toString(radix);
    }
    else
      return null;
  }
  
  /**
   * Returns the first subject email address that is not blank after trimming. If every value is
   * blank, the last one examined is returned; if there are none, the result is null.
   */
  public String getEmail()
  {
    String emailFound = null;
    
  	if (initCert())
    {
      X509Name subject = new X509Name(_cert.getSubjectDN().getName());
      if (subject.getValues(X509Name.EmailAddress).size()>0)
      {
        int indexValues = 0;
        while (indexValues < subject.getValues(X509Name.EmailAddress).size())
        {
          emailFound = subject.getValues(X509Name.EmailAddress).get(indexValues).toString();
          if (emailFound.trim().length()!=0)
          {
            break;
          }
          indexValues++;
        }
      }
    }
    
    return emailFound;
  }  

  /**
   * Subject name with the same fallback order as getAC: the first CN, else the first O, else the
   * first OU, else null.
   */
  public String getCN()
  {
  	if (initCert())
    {
      X509Name subject = new X509Name(_cert.getSubjectDN().getName());
      if (subject.getValues(X509Name.CN).size()>0)
        return (String)subject.getValues(X509Name.CN).get(0);
      else
      if (subject.getValues(X509Name.O).size()>=1)
        return (String)subject.getValues(X509Name.O).get(0); 
      else
      if (subject.getValues(X509Name.OU).size()>=1)
        return (String)subject.getValues(X509Name.OU).get(0);
      else
        return null;
    }
    else
      return null;
  }  

  /**
   * Joins every subject OU, each one trimmed, with "/", so the OU values " Sales " and "Paris"
   * give "Sales/Paris".
   */
  public String getOU()
  {
  	if (initCert())
    {
      X509Name subject = new X509Name(_cert.getSubjectDN().getName());
      if (subject.getValues(X509Name.OU).size()>=1) 
      {
        String ouNames = "";
        for(Object ou:subject.getValues(X509Name.OU))
        {
          ouNames += ((String)ou).trim();
          ouNames += FIELD_SEPARATOR;
        }
        
        // Drops the separator added after the last value. The OU list is non-empty on this path,
        // so the string has at least one character.
        ouNames = ouNames.substring(0, ouNames.length() -1);
        return ouNames;

      }
      else
        return null;
    }
    else
      return null;
  }  

  public String getHash()
  {
  	if (initCert())
    {
      return empruntenumerique(this._cert);
    }
    else
      return null;
  }  
  /**
   * Computes the SHA-256 digest of the certificate's encoded form through the Bouncy Castle
   * provider and returns it as 64 uppercase hexadecimal characters. Any failure returns an empty
   * string, so getHash then gives "" rather than null.
   */
  private String empruntenumerique(Certificate cert){
		try {
			// Registers the provider so that the "BC" lookup below resolves. Security.addProvider
			// adds nothing when a provider of that name is already installed.
			Security.addProvider(new BouncyCastleProvider());

			byte[] buffer = cert.getEncoded();
			MessageDigest md = MessageDigest.getInstance("SHA-256","BC");
			byte[] empreinte = Hex.encode(md.digest(buffer));
			return new String(empreinte).toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}
  
  /**
   * Outcome of the last isMapped(fields) call; it is false before any comparison has run.
   */
  public boolean isMapped()
  {
    
      
    return _bAccepted;
  }
  


  public boolean isMapped(HashMap<String,String> fields)
  {
      
      _bAccepted = mapped(fields);
      
    return _bAccepted;
  }
  
  /**
   * Checks each expected field against the certificate. An empty expected value is skipped, and a
   * field the certificate lacks fails. Otherwise the certificate value is split on "/" and one
   * part must equal the expected value exactly. The check stops at the first mismatch and leaves
   * its description in _strCompare, which is "" on success or when no certificate can be loaded.
   */
  private boolean mapped(HashMap<String,String> fields)
  {
    boolean bOk = true;
    _strCompare = "";
    
    String key;
    String valNeeded, valCert;
    
		Logger logger = Ebics_Config.GetLogger();
    
    logger.info("compare with precert ...");

    // Clearing _cert forces a new parse with radix 10, so the SERIAL entry becomes decimal for the
    // comparison: serial 255 turns into "255" instead of the "ff" stored at construction.
    this._cert = null;
    if (initCert(10))
    {
      Set<String> keys = fields.keySet();
      Iterator<String> it = keys.iterator();
      while (bOk && it.hasNext()) 
      { 
        key = it.next(); 
        
        valNeeded = fields.get(key); 
  
        valCert = _fields.get(key);
        
        
        if (valNeeded.length()>0)
        {
          logger.info("  [" + key + "] '" + valNeeded + "' =?= '" + valCert + "'");
          
          if (valCert==null)
          {
            _strCompare = "champ [" + key + "] = '" + valCert + "' != precert '" + valNeeded + "'";  

            bOk = false;
            break;
          }
          
          // Splitting lets a multi-valued OU match on one part, so the expected "Paris" is found
          // in "Sales/Paris". The compareTo test below is case-sensitive.
          String[] vals = valCert.split(FIELD_SEPARATOR);
          
          boolean bFound = false;
          
          for (String val:vals)
          {
            if (val.compareTo(valNeeded) == 0)
            {
              bFound = true;
              break;
            }
          } 
          
          if (!bFound)
          {
             _strCompare = "champ [" + key + "] = '" + valCert + "' != precert '" + valNeeded + "'";  

             bOk = false;
             break; 
          }
        }
        else
        {
          logger.info("Champ  [" + key + "] non controlé car non renseigné en base pour ce pré-certificat");  
        }
      }
    }
    else
    {
      bOk = false;
    }
          
    return bOk;
  }
  
  
  /**
   * Description of the first mismatch from the last comparison, or "" if that comparison passed.
   */
  public String getLastError()
  {
    return this._strCompare;
  }
	
  /**
   * Builds three lines, each indented by pSpaceIdent spaces, with the serial in hexadecimal.
   * Missing values print as "null".
   */
  public String getInfosCert(int pSpaceIdent)
  {
    String viReturn = 
      StringUtils.repeat(" ",pSpaceIdent) + "AC           : " + getAC() + "\n" +
      StringUtils.repeat(" ",pSpaceIdent) + "CN           : " + getCN() + "\n" +
      StringUtils.repeat(" ",pSpaceIdent) + "N° de série  : " + getSerial();
      
    return viReturn;
  }
  
  /**
   * Also returns true when no certificate can be loaded.
   */
  public boolean isAutosign()
  {
    if (initCert())
      return _autosign;
    else
      return true;
  } 
  
}
