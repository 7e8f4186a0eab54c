/*
 * Manages a licence file for the application: it derives an installation identifier from the
 * configured database instances, writes a two-line `licence.key` file, and later reads that file
 * back to validate it. `CreateLicence` must run first because it sets the file path and computes
 * the identifier. `CheckLicence` then reads the file and compares its first line with the
 * identifier. It decrypts the second line with AES, using the identifier's first 16 characters as
 * IV, and runs the field checks in a fixed order, each failure surfacing as a
 * `LicenceCtrlException`. The decrypted payload is a comma-separated list of `key=value` fields
 * whose keys come from `LicenceFields`.
 */
package dallavio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mvc.obj.Ebics_Config;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

public class LicenceCtrl 
{
	
	/**
	 * Each constant's `toString` gives the lowercase key used in the licence payload, so
	 * `extractLicenceFieldValue` and `buildLicenceChaine` must match on `toString()`, not on
	 * `name()`.
	 */
	public enum LicenceFields
	{
	    APP {
	        @Override
	        public String toString() {
	            return "app";
	        }
	    },
	    Date {
	        @Override
	        public String toString() {
	            return "date";
	        }
	    },
	    Last {
	        @Override
	        public String toString() {
	            return "last";
	        }
	    },
	    MaxAbo {
	        @Override
	        public String toString() {
	            return "maxabo";
	        }
	    },    	    
	    CodeBnk {
	        @Override
	        public String toString() {
	            return "codebnk";
	        }
	    },
	    ID {
	        @Override
	        public String toString() {
	            return "id";
	        }
	    };	
	}
	
	/**
	 * Cipher transformation shared by `encrypt` and `decrypt`; CBC mode needs a 16-byte IV, which
	 * is why callers pass a 16-character prefix of the identifier.
	 */
	private static final String ALGO = "AES/CBC/PKCS5Padding";

	/**
	 * Raw bytes used as the AES key by `generateKey`; AES accepts only 16, 24 or 32 bytes here.
	 */
	private static final byte[] keyValue ="KEY_PLACEHOLDER_".getBytes();
	private Ebics_Config                             vcConfigEbics                = null;
	/**
	 * Static, so each constructor call replaces the logger for every instance with the one from
	 * its config.
	 */
	private static Logger logger = null;

	private String vcDirectory ; 
    
	/**
	 * Set only by `CreateLicence`; until then it is empty, and `readLicenceFic` skips reading.
	 */
	private String LicenceFile = "" ;
	
	private String vcIdSoftware ;
	
	/**
	 * Semicolon-separated bank codes gathered by `calculSoftwareId`; it is appended to and never
	 * reset in this class, so each further call adds the codes again.
	 */
	private String vcListeCodeBnk="";
	
	/**
	 * First and second lines of the licence file, filled by `readLicenceFic`; if the file has
	 * fewer lines they keep their earlier values.
	 */
	private String ligneID = "" , ligneKey = "";
	
	/**
	 * Cache from connection string to the value returned by `BddUUID`, so each distinct connection
	 * is looked up once per instance.
	 */
	Map<String,String>      vcMapIIUD                    = new HashMap<String,String>();

	private String calculSoftwareId() throws Exception,
										NoSuchProviderException, 
										NoSuchAlgorithmException 
	{
		// Builds "codebnk@HOST=..;BASE=..uuid" for each database instance, then hashes the whole with SHA1
		Enumeration                   viListCnx                = vcConfigEbics.getInstancesBase();
		String viBuf="";
		while (viListCnx.hasMoreElements())
		{
		   // Each element is expected to be a String array holding the bank code at index 0 and
		   // the connection string at index 1.
		   String[] tab= (String[]) viListCnx.nextElement();
		   logger.info(Arrays.toString(tab));
		   if(this.vcListeCodeBnk.length()>0)
		   {
			   this.vcListeCodeBnk+=";";
		   }
		   this.vcListeCodeBnk+=tab[0];
		  
			if (!viBuf.isEmpty())
				viBuf = viBuf + "," ;
			// For one instance with code `B1` and connection `host=a;base=b`, this appends
			// `B1@HOST=A;BASE=B` followed by that base's UUID.
			viBuf=viBuf+tab[0]+"@"+piCannoniseCnx(tab[1])+piGetBaseUUID(tab[1]);
			
		}
		logger.info("app id : "+viBuf);
		
		  byte[] buffer = viBuf.getBytes();
		  Security.addProvider(new BouncyCastleProvider());
		  MessageDigest md = MessageDigest.getInstance( "SHA1", "BC" );
		  // SHA-1 gives 20 bytes, hence 40 uppercase hex characters; callers rely on at least 16
		  // of them for the IV.
		  return new String(Hex.encode( md.digest( buffer ) )).toUpperCase();
	}
	
	String piCannoniseCnx (String pCnx) throws Exception
	{
		String viReturn ="";
		// Matching is done on the uppercased copy, so both keys and kept values come out
		// uppercase, while the empty check uses the original.
		String viInput = pCnx.toUpperCase();
	    if (pCnx.isEmpty () )
	    	throw new Exception("Chaine de connexion à la base de données invalide");
		// Keeps only the HOST and BASE pairs in their original order, e.g.
		// `host=srv;user=u;base=db` gives `HOST=SRV;BASE=DB`.
		String [] viKeyPair = viInput.split (";");
		for (String keyPair: viKeyPair)
		{
			String[] parts = keyPair.split ("=");
			if (parts[0].equals("HOST" ) || parts[0].equals("BASE" ) ) 
			{
				if (!viReturn.isEmpty ())
					viReturn += ";";
				viReturn += keyPair;
			}
		}

		return viReturn;
		
	}

	String piGetBaseUUID (String pCnxString)
	{
		// Fills the cache on first use of a connection string; later calls return the stored
		// value.
		if (vcMapIIUD.get (pCnxString) == null)
		{
			BddUUID viBddId = new BddUUID (pCnxString, vcConfigEbics);
			vcMapIIUD.put (pCnxString, viBddId.getUUID ());
		}
		return vcMapIIUD.get (pCnxString);
	}

	public LicenceCtrl(Ebics_Config pConfig) 
	{
		vcConfigEbics = pConfig;
		logger 	      = vcConfigEbics.getLogger();

	}
	   
	public  String getVcIdSoftware() 
	{
		return vcIdSoftware;
		
	}

    /**
     * Returns 1 when no licence file existed and a blank one was written, 0 when a file was
     * already there; the identifier is computed in both cases.
     */
    public int CreateLicence(String pDirectory) throws LicenceCtrlException
    {
    	vcDirectory = pDirectory ;
    	
		// This path is reused by `CheckLicence`, `readLicenceFic` and `writeLicenceFic`.
		LicenceFile = vcDirectory + "/licence.key" ;
		if ( logger.isDebugEnabled() )
			logger.debug("Licence file : " + LicenceFile );
		
		File fileLicence = new File( LicenceFile);

		logger.debug("Création de la licence si nécessaire...");

		try
		{
		    vcIdSoftware = calculSoftwareId();
		}
		catch (Exception ex)
		{
			logger.debug("Error during idSoftware generation : "+ex.getMessage());
			// Any failure while building the identifier, including a bad connection string,
			// becomes `Err_Elm_Extract`.
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_Elm_Extract) ;
		}
		
		if (! fileLicence.exists())
		{
		  	logger.debug("Aucun fichier de licence trouvé, création d'une licence vierge");
		  	writeLicenceFic("") ;
		  	
		  	return 1 ;
			   
		}
		else
		   logger.debug("Fichier de licence déjà existant");

		return 0 ; 
    }
	
	/**
	 * Returns 0 when every check passes and 2 when the file's key line is empty; every other
	 * outcome is a `LicenceCtrlException`.
	 */
	public int CheckLicence( String pCodeBnk, int pNbAbo) throws LicenceCtrlException 
	{
		
		File fileLicence = new File( LicenceFile);
		
		String decodedKey="";
		if (logger.isDebugEnabled())
		    logger.debug("Controle de la licence");
		
		try
		{
			// Recomputes the identifier only if `CreateLicence` did not already set it.
			if (vcIdSoftware==null||vcIdSoftware.isEmpty())
			{
				vcIdSoftware = calculSoftwareId();
			}
		}
		catch (Exception ex)
		{
			logger.debug("Error during idSoftware generation");
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_Elm_Extract) ;
		}
		
		if(!fileLicence.exists())
		{
			logger.debug("Licence file not found");
			// A missing file is recreated as a blank licence before `Err_no_Lic` is raised, so the
			// next run finds a file.
			writeLicenceFic("") ;
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_no_Lic,"") ;
		}
		else
		{
			logger.debug("License file found, check validity");
			
			readLicenceFic();
			
			// A file copied from another installation fails here, because its first line holds a
			// different identifier.
			if(!ligneID.equals(vcIdSoftware))
			{
				logger.error("Invalid license file");
				throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"License file name : ["+LicenceFile+"]") ;
			}
			
			if(ligneKey.isEmpty())
			{
				return 2;
			}
			else
			{
				try
				{
					// The IV is derived from the identifier, so a key line only decrypts under the
					// identifier it was written with.
					decodedKey = decrypt(ligneKey,vcIdSoftware.substring(0, 16));
					logger.error("Decrypt key :"+ decodedKey);
				}
				catch(Exception ex)
				{
					logger.error("Error decoding key license");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Dec_key_err,ex.getMessage()) ;
					
				}
				// Checks run in this order and stop at the first failure. A blank licence passes
				// the ID and app checks, then fails in `checkDateRange` with `Err_no_Lic` because
				// it has no date field.
				checkIdSoftKey(decodedKey,vcIdSoftware);
				checkApp (decodedKey);
				checkDateRange( decodedKey);
				checkMaxAbo( decodedKey, pNbAbo);
				checkCodeBanque( decodedKey, pCodeBnk);
			}
			
		}
		
		return 0 ;
		
		
	}

	/**
	 * Requires at least three payload fields. When a fourth is present, it must be `last=yyyyMMdd`
	 * and not later than now; the payload is then rewritten, which stamps today as the new last
	 * date.
	 */
	private void updateDateExec(String pkeyValue) throws LicenceCtrlException
	{
        String[] splitValue = StringUtils.split( pkeyValue, ",") ;
		
		if(splitValue== null || splitValue.length <3)
		{
			logger.error("Key license structure invalide");
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide") ;
		}
		
		// Traitement champ last 
		if (splitValue!= null && splitValue.length  == 3 ) // No last date
		{
		}
		else  // check last date
		{
			String[] LastValue = StringUtils.split( splitValue[3], '=') ;
			if (LastValue== null|| LastValue.length  != 2 || !LastValue[0].equals(LicenceFields.Last.toString()))
			{
				logger.error("Key license structure invalide (chp1)");
				throw new LicenceCtrlException (LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (chp1)") ;

			}
			else
			{ // check si date non antérieur à la date courante
				Date dateExe=null;
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// Non-lenient parsing rejects impossible dates such as month 13 instead of rolling
				// them over.
				sdf.setLenient(false);
				
				try 
				{
					dateExe = sdf.parse(LastValue[1]);
				}
				catch (ParseException e)
				{
					logger.error("Key license structure invalide (chp4)");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (chp4)") ;
				}
				// Date du jour (format complet)
				Date currentdate = new Date();
				
				// A last-run date in the future means the clock now reads earlier than at the
				// previous run, reported as `Err_tim_back`.
				if ( currentdate.before ( dateExe) )
				{
					logger.error("Last execution date invalid");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_tim_back,"Last execution date invalid") ;
				}
				
			}  
		}
		// fin update date execution

		writeLicenceFic(pkeyValue);
		
	}

	/**
	 * Produces `id=<ID>[,date=<range>],app=PMFV5,last=<today>,codebnk=<codes>,[,maxabo=<n>]`. The
	 * date and maxabo fields are carried over from `pkeyValue` only when present there.
	 */
	private String buildLicenceChaine(String pkeyValue)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setLenient(false);
		
		// The ID is always the current identifier, not any ID held in `pkeyValue`.
		String viReturnChaine = LicenceFields.ID.toString()+"="+ this.vcIdSoftware;
		
        if (pkeyValue!= null && !extractLicenceFieldValue(pkeyValue, LicenceFields.Date).isEmpty())
        {
    		viReturnChaine+= ","+LicenceFields.Date.toString()+"="+ extractLicenceFieldValue(pkeyValue, LicenceFields.Date);
        }
        viReturnChaine+= ","+LicenceFields.APP.toString()+"="+ "PMFV5";
        viReturnChaine+=","+LicenceFields.Last.toString()+"="+ sdf.format(new Date());
        
        // The trailing comma followed by `,maxabo` leaves an empty segment, which
        // `StringUtils.split` drops, so parsing is unaffected.
        viReturnChaine+=","+LicenceFields.CodeBnk.toString()+"="+ this.vcListeCodeBnk+",";
        
        if (!extractLicenceFieldValue(pkeyValue, LicenceFields.MaxAbo).isEmpty())
        {
    		viReturnChaine+= ","+LicenceFields.MaxAbo.toString()+"="+ extractLicenceFieldValue(pkeyValue, LicenceFields.MaxAbo);
        }
        
		return viReturnChaine;		
	}

	/**
	 * Returns the value of the first segment whose key matches and that splits into exactly two
	 * parts, or an empty string. A null input, or a value that itself contains `=`, yields an
	 * empty string.
	 */
	private String extractLicenceFieldValue(String pLicenceChaine, LicenceFields pChamp)
	{
		String viValue="";
		
		String[] splitValue = StringUtils.split(pLicenceChaine, ",") ;
		
	  if (splitValue!= null )
	    {
	    	for(int indexField=0;indexField<splitValue.length;indexField++)
	    	{
	    		
	    		String viChampCourant = splitValue[indexField];
	    		
	    		String[] splitField = StringUtils.split(viChampCourant, "=") ;
	    		
			    // For `id=AB,app=PMFV5` and `APP` this returns `PMFV5`.
			    if (splitField!= null && splitField.length == 2 && splitField[0].equals(pChamp.toString()))
			    {
			    	viValue = splitField [1];
			    	break;
			    }
	    	}
	    }
	  
	  return viValue;
		
	}
	
	private void checkIdSoftKey(String pkeyValue,String idSoftware)   throws LicenceCtrlException
	{
		String softId = extractLicenceFieldValue (pkeyValue, LicenceFields.ID);
		
	    if(softId ==null || softId.isEmpty())
	    {
	    	logger.error("Key license structure invalide");
	    	throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalid") ;
	    }
		
	    if (!softId.equals(idSoftware))
	    {
	    	logger.error("Key license invalide SofwareId");
	    	throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license invalide SofwareId") ;
	    }
	    
		
	}

	/**
	 * Expects `date=<start>-<end>`, each side either `yyyyMMdd` or `*` for open-ended. A missing
	 * date means not activated (`Err_no_Lic`), and a malformed one means corrupt.
	 */
	private void checkDateRange( String pKeyChaine)   throws LicenceCtrlException
	{
		
		
		String dateRange= extractLicenceFieldValue (pKeyChaine, LicenceFields.Date);
		
		if (dateRange==null||dateRange.isEmpty())
		{
			logger.error("Key license structure has no date");
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_no_Lic,"") ;
		}
		else
		{
		
			String[] SplitDates = StringUtils.split( dateRange, '-') ;
			
			if(SplitDates== null || SplitDates.length != 2)
			{
				logger.error("Key license structure invalide (chp2)");
				throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (chp2)") ;
			}
			
			// check de la date de debut
			if(!SplitDates[0].equals("*") ) 
			{
				Date dateDeb=null;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				sdf.setLenient(false);
				
				try 
				{
					dateDeb = sdf.parse(SplitDates[0]);
				}
				catch (ParseException e)
				{
					logger.error("Key license structure invalide (chp2)");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (chp2)") ;
				}
				
				// Date du jour (format complet)
				Date currentdate = new Date();
				
				// The start parses to midnight and is compared with the current instant, so the
				// licence becomes valid from the start day itself.
				if ( currentdate.before ( dateDeb) )
				{
					logger.error("License is not valid yet");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_Dat_Ant,"License is not valid before "+SplitDates[0]) ;
				}
			
			}
			
	        // check de la date de fin
	        if (!SplitDates[1].equals("*")) 
	        {
	        	Date dateFin = null;
	        	
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	            sdf.setLenient(false);
	            try
	            {
	                dateFin = sdf.parse(SplitDates[1]);
	            } 
	            catch ( ParseException e)
	            {
					logger.error("Key license structure invalide (chp2)");
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (chp2)") ;
	            }

	            // Date du jour (uniquement JJ/MM/AAAA)
	            Calendar nowDate = Calendar.getInstance();
	            // Clearing the time fields makes `nowDate` today at midnight. Compared with the
	            // end day's midnight, the licence stays valid through the whole end day and fails
	            // from the next one.
	            nowDate.clear(Calendar.HOUR_OF_DAY);
	            nowDate.clear(Calendar.HOUR);
	            nowDate.clear(Calendar.AM_PM);
	            nowDate.clear(Calendar.MINUTE);
	            nowDate.clear(Calendar.SECOND);
	            nowDate.clear(Calendar.MILLISECOND);

	            Calendar EndDate = Calendar.getInstance();
	            EndDate.setTime(dateFin);

	            if (nowDate.after(EndDate))
	            {
	            	logger.error("License is expired");
	                throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_Dat_Exp,"License is expired since "+SplitDates[1]) ;
	            }

	        }

	 
		}
		
	}

	private void checkApp(String pKeyChaine)   throws LicenceCtrlException
	{
		String appName=extractLicenceFieldValue(pKeyChaine, LicenceFields.APP);
		if(appName==null||appName.isEmpty()) 
		{
			logger.error("Key license structure invalide (chp2)");
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_corrupt,"Key license structure invalide (app)") ;
		}
		// check application name
		if(!appName.equals("PMFV5")) 
		{
			logger.error("Key license not valide for this application");
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Err_Not_App,"Application Name : PMFV5") ;
		}
		
	}
	
	private void checkMaxAbo(String pKeyChaine,int pNbAbo) throws LicenceCtrlException
	{
		
		String MaxAbo =extractLicenceFieldValue(pKeyChaine, LicenceFields.MaxAbo);
		
		logger.error("Max abo : "+MaxAbo);
		// Equal counts pass: with `maxabo=10`, 10 is accepted and 11 fails. If the field is
		// absent, `Integer.parseInt("")` throws `NumberFormatException`, which is not a
		// `LicenceCtrlException`. This limit failure is reported as `Bad_Cod_Bnk`.
		if( pNbAbo > Integer.parseInt(MaxAbo))
		{
			logger.error("Too many users : "+pNbAbo+"/"+MaxAbo);	
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Bad_Cod_Bnk,"Maximum user allowed : "+MaxAbo);
		}
		
	}
	
	private void checkCodeBanque(String pKeyChaine,String pCodeBnk) throws LicenceCtrlException
	{
		
		String ListeCodeBnk =extractLicenceFieldValue(pKeyChaine, LicenceFields.CodeBnk);
		
		logger.error("Liste code banque : "+ListeCodeBnk);
		
		// An empty bank list rejects every code, while `*` accepts any code.
		if (ListeCodeBnk.length() >0)
		{
			if(!ListeCodeBnk.equals("*"))
			{
				String[] SplitCodes = StringUtils.split( ListeCodeBnk, ';');
				if (SplitCodes==null)
				{
					logger.error("Banking code not valid for the license : "+pCodeBnk);
					throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Bad_Cod_Bnk,"Banking code : "+pCodeBnk);
				}
				else
				{
					// Membership is exact and case-sensitive against the semicolon-separated
					// codes, e.g. `A;B` accepts `B` but not `b`.
					if(!Arrays.asList(SplitCodes).contains(pCodeBnk))
					{
						logger.error("Banking code not valid for the license : "+pCodeBnk);	

						throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Bad_Cod_Bnk,"Banking code : "+pCodeBnk);
					}
				}
			}
		}
		else
		{
			logger.error("Banking code not valid for the license : "+pCodeBnk);	
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Bad_Cod_Bnk,"Banking code : "+pCodeBnk);
		}
		
	}
	
	private void readLicenceFic() throws LicenceCtrlException
	{
		if (!LicenceFile.isEmpty())
		{
			try 
			{
				BufferedReader br = new BufferedReader(new FileReader(LicenceFile));
				
				String line = null;
				int indexLigne=0;
				
	            // Only the first two lines are used: the identifier, then the encrypted payload.
	            while ((line = br.readLine()) != null) 
	            {
	            	if (indexLigne == 0)
	            	{
	            		this.ligneID = line;
	            	}
	            	else if (indexLigne == 1 )
	            	{
	            		this.ligneKey = line;	 
	            		break;
	            	}
	            	indexLigne++ ;
	            }
	            
	            br.close();
				
			}
			catch (Exception ex)
			{
				logger.error("Error reading license key file : "+LicenceFile );
				throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_key_Read,"License file name : ["+LicenceFile+"]" );
				
			}
			
		}
			
		
	}

	/**
	 * Overwrites the file with two lines, the identifier and the encrypted payload built from
	 * `pKeyChaine`. It needs the identifier already computed, since it is used both as line one
	 * and as the IV source.
	 */
	public void writeLicenceFic(String pKeyChaine) throws LicenceCtrlException
	{
		try
		{
			File fileLicence = new File(LicenceFile);
			// `PrintWriter` on a `File` creates the file or truncates an existing one.
			PrintWriter outKeyFile = new PrintWriter(fileLicence);
			
			outKeyFile.println(this.vcIdSoftware);
			String keylic = encrypt(buildLicenceChaine(pKeyChaine),this.vcIdSoftware.substring(0, 16)) ;
			outKeyFile.println(keylic);
			outKeyFile.close();
		}
		catch(Exception ex)
		{
			logger.error("Error writting license key file : "+LicenceFile );
			throw new LicenceCtrlException ( LicenceCtrlException.Lic_Enum_Err.Fic_Key_Write,"License file name : ["+LicenceFile+"]");
		}
		
	}
	
	/**
	 * Encrypts the platform-default bytes of `Data` and returns Base64 text; `ivVector` must
	 * encode to exactly 16 bytes or `init` throws.
	 */
	public static String encrypt(String Data, String ivVector) throws Exception 
	{
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGO);
        cipher.init(Cipher.ENCRYPT_MODE, key,new IvParameterSpec(ivVector.getBytes()));
        byte[] encVal = cipher.doFinal(Data.getBytes());
        String encryptedValue = new String(Base64.encodeBase64(encVal));
        return encryptedValue;
    }

    /**
     * Reverses `encrypt`. A wrong IV or altered text usually fails on padding in `doFinal`, which
     * `CheckLicence` maps to `Dec_key_err`.
     */
    public static String decrypt(String encryptedData,String ivVector) throws Exception {
        Key key = generateKey();
        Cipher cipher = Cipher.getInstance(ALGO);
        cipher.init(Cipher.DECRYPT_MODE, key,new IvParameterSpec(ivVector.getBytes()));
        byte[] decordedValue = Base64.decodeBase64(encryptedData.getBytes());
        byte[] decValue = cipher.doFinal(decordedValue);
        String decryptedValue = new String(decValue);
        return decryptedValue;
    }

    private static Key generateKey() throws Exception {
        Key key = new SecretKeySpec(keyValue, "AES");
        return key;
    }
    

	
}
