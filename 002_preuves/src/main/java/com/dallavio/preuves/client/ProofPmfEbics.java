package com.dallavio.preuves.client;

import com.dallavio.preuves.crypto.CedCipher;
import com.dallavio.preuves.crypto.CipherOutputStream;
import com.dallavio.preuves.elements.ProofDocument;
import com.dallavio.preuves.server.ProofCert;
import com.dallavio.preuves.server.ProofFileDescr;
import com.dallavio.preuves.soap.ws.client.ProofActor;
import com.dallavio.utils.IniFile;
import com.dallavio.utils.UtilsDate;
import com.dallavio.utils.UtilsFile;
import com.dallavio.utils.bdd.BddCnx;
import com.dallavio.utils.bdd.BddCnxParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipException;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProofPmfEbics 
{
	private static final String INI_EBICS_SECTION = "EBICS_SERVEUR";
	/**
	 * Both constants read the same section, EBICS_SERVEUR.
	 */
	private static final String INI_PROOF_SECTION = "EBICS_SERVEUR";
	private static final String INI_BASE_SECTION = "BASE_DATA";
	
	private static final String INI_PROOF_PMF_BDD = "PmfBase";
	private static final String INI_PROOF_ARCH_BDD = "ArchBase";
	private static final String INI_PROOF_CACHE_BDD = "CacheBase";
	private static final String EBICS_REF = "EbicsRef";
	
	private static final String TMP_DIR = "ProofTmpDir";
	
	
	IniFile _inifile	= new IniFile();
	
	private String 			_tmpDir 		= ".";
	private String 			_cnxStringPmf 		= null;
	private String			_cbnCode		= "";
	
	private BddCnx			_bddAccessPmf	= null;
	private Connection		_bddCnxPmf		= null;
	private Boolean			_bddCnxPmfKeepAlive = false;
	
	private String			_cnxStringCache	= null;
	private BddCnx			_bddAccessCache	= null;
	private Connection		_bddCnxCache	= null;
	

	/**
	 * -1 until ArchToBdd gets a generated key; reset by createArch and store.
	 */
	private long			_proofEnregId	= -1;
	
	private int				_lastError 		= 0;
	private String			_lastErrorStr 	= "";
	private Logger 		_logger;	
	
	private ProofDocument	_document	= null;
	/**
	 * Message id found by createArch; store() files the proof under it.
	 */
	private long			_cbfmId		= 0;

	private boolean			_bValid		= true;
	private boolean			_bVerbose	= false;
	
	private String _archFile = "";
	
	private static final long REDONE_FILE_ID = 9876;
	
	/**
	 * Format is "subscription / sender / format / date", with "-" when there is no sender. Empty
	 * when there is no document.
	 */
	public String getRefString()
	{
		// reference globale du document pour etre identifiable dans les logs
		String str = "";
		if( _document != null )
		{
			ArrayList<ProofActor> actors = _document.tags.getActors("transp");	

			if ( actors != null && actors.size()>0 )
				str += _document.descr.getSubscription() + " / " + actors.get(0).getName() + " / " + _document.descr.getFileFormat();
			else
				str += _document.descr.getSubscription() + " / - / " + _document.descr.getFileFormat();
			
			str += " / " + _document.descr.getDate();
		}
		
		return str;
	}
	
	public void setLogger( Logger logger )
	{
		this._logger = logger;
	}
	
	public Logger getLogger( )
	{
		return _logger;
	}
	public String getCnxString()
	{
		return _cnxStringPmf;
	}
	
	
	public void setCnxString( String cnxString )
	{
		this._cnxStringPmf = cnxString;
	}
	
	public void setBddCnxPmfKeepAlive( boolean val )
	{
		this._bddCnxPmfKeepAlive = val;
	}
	
	
	public String getTmpDir()
	{
		return _tmpDir;
	}

	public void setTmpDir( String dir )
	{
		_tmpDir = dir;
	}
	
	public String getCbnCode()
	{
		return _cbnCode;
	}
	

	public void setCbnCode( String cbn )
	{
		_cbnCode = cbn;
	}
	
	
	/**
	 * Points at a file only after a successful export; before that the path ends in "/".
	 */
	public String getArchFile()
	{
		return _tmpDir + "/" + _archFile;
	}
	
	public String getArchBase()
	{
		return _cnxStringCache;
	}
	
	
	public void setArchBase( String cnxString )
	{
		_cnxStringCache = cnxString;
	}

	public void setValid( boolean val )
	{
		_bValid	= val;
	}
	
	public void setVerbose(boolean val)
	{
		_bVerbose = val;
	}

	public void verbose()
	{
		// Toggles verbose output instead of setting it.
		_bVerbose = !_bVerbose;
	}
	
	
	/**
	 * One file of the archive. order is the segment number for message files and 0 for
	 * certificates.
	 */
	class FileDef {
		long id;
		String name;
		String usage;
		int order;
		long size;
		String md5;
		
		public FileDef( long id, String name, String usage, int order, long size, String md5 )
		{
			this.id = id;
			this.name = name;
			this.usage = usage;
			this.order = order;
			this.size = size;
			this.md5 = md5;
		}
	}	
	
	
	/**
	 * Identifiant de la preuve
	 * @return id ou -1 si erreur
	 */
	public long getRef()
	{
		return _proofEnregId;		
	}
	
	/**
	 * Ouverture et initialisation de la base de donnees
	 * pour utilisation ultérieure 
	 * @param iniFilename chemin absolu du parametrage PreuveFile.ini
	 * 
	 * TODO Gestion logger
	 */
	public ProofPmfEbics( String iniFilename )
	{
		// Without an ini name, the empty IniFile stays and tmpDir stays ".". When loading fails,
		// _inifile becomes null and createArch returns the load error code.
		_logger = LoggerFactory.getLogger( getClass() );

		// lecture du fichier param de propriete
		if( iniFilename != null && iniFilename.length()>0 )
		{
			if( (_lastError = _inifile.loadFile( iniFilename )) == 0 )
			{
				_tmpDir	= _inifile.getParam( INI_EBICS_SECTION, TMP_DIR ); 

				// validation du repertoire pour travail temporaire
				UtilsFile.validateDir( _tmpDir );
			}
			else
			{
				_inifile = null;
			}
		}
	}
	
	/**
	 * Opens the PMF connection and returns -108 when that fails.
	 */
	private int bdd_init( String cnxString )
	{
		BddCnxParser viCnxParser = new BddCnxParser( getTmpDir() );		

		viCnxParser.peParseCnxString( cnxString);

		_bddAccessPmf = new BddCnx(viCnxParser.gethost());
		if( !_bddAccessPmf.open( 	viCnxParser.getBaseName(),
									viCnxParser.getUser(),
									viCnxParser.getPass(),
									viCnxParser.getSslEnable(),
									viCnxParser.getAcTrustKeyStorePath(),
									viCnxParser.getVcAcTrustPemPwd(),
									viCnxParser.getServerTimeZone(),
									viCnxParser.getAdditionnalsParams()
								) 
			) 
		{
			return -108;
		}
		
		_bddCnxPmf = _bddAccessPmf.getConnection();
		
		return 0;		
	}

	
	/**
	 * Fermeture de la connexion si elle est ouverte
	 */
	private void bdd_end()
	{
		if( _bddAccessPmf != null )
		{
			if( _bddAccessPmf.isOpened() )
				_bddAccessPmf.close();
			_bddAccessPmf = null;
		}
	}
	
	/**
	 * Initialisation de la base cache
	 * @return 0 si ok ou -108 si impossible
	 */
	private int bdd_initCache( String cnxString )
	{
		BddCnxParser viCnxParser = new BddCnxParser( getTmpDir() );		

		viCnxParser.peParseCnxString( cnxString);

		_bddAccessCache = new BddCnx(viCnxParser.gethost());
		if( !_bddAccessCache.open( 	viCnxParser.getBaseName(),
									viCnxParser.getUser(),
									viCnxParser.getPass(),
									viCnxParser.getSslEnable(),
									viCnxParser.getAcTrustKeyStorePath(),
									viCnxParser.getVcAcTrustPemPwd(),
									viCnxParser.getServerTimeZone(),
									viCnxParser.getAdditionnalsParams()
								) 
			) 
		{
			return -108;
		}
		
		_bddCnxCache = _bddAccessCache.getConnection();
		
		return 0;		
	}

	
	/**
	 * Fermeture de la connexion si elle est ouverte
	 */
	private void bdd_endCache()
	{
		if( _bddAccessCache != null )
		{
			if( _bddAccessCache.isOpened() )
				_bddAccessCache.close();
			_bddAccessCache = null;
		}
	}
	

	
	/**
	 * Preparation de la preuve: entete
	 * Constitution de l'entete du fichier d'archivage (le document xml) 
	 * 
	 * @param transportID	Reference de la transaction
	 * @return				-200 si transport ID vide
	 * 						-201 si le message n'est pas a l'etat OK
	 * 						-120 si erreur SQL
	 */
	private int getMessage( ProofDocument doc, String transportID  )
	{
		// Fills the document header and the sending user for one transaction. Returns the message
		// id when its state is "OK"; 0 when no row matches; -201 for another state; -120 on SQL
		// error; -200 for a blank transaction id.
		String sql				= "";
		PreparedStatement statement 	= null;
		int cebm_id				= 0;
		
		if( _bVerbose )
			_logger.info( "getMessage()..." );
		
		if( transportID != null && transportID.trim().length()>0 )
		{
			try
			{				
				sql = "SELECT cebm_id, cse_type, cebm_etat, cebm_ordertype, cebm_datefirstrequest, cebm_taillefichier, cebm_fileformat,cebm_btf, cebm_orderid," +
						" cus.cus_id, cus.cus_userid, cabo.cab_id, cabo.cab_contrat" +
						" FROM ced_ebics_message cebm" +
						" LEFT JOIN ced_user cus ON cus.cus_id = cebm.cus_id" +
						" LEFT JOIN ced_abonnement cabo ON cabo.cab_id = cus.cab_id" +
						" WHERE cebm_transactionid = ?";				
				
				if( _bVerbose )
					_logger.info("SQL> " + sql);
				
				statement = _bddCnxPmf.prepareStatement(sql);
				statement.setString( 1, transportID );
				
				ResultSet rs;
				if( (rs = statement.executeQuery()) != null )
				{
					if( rs.next() )
					{
						String state = rs.getString("cebm_etat");
						
						if( state.compareTo("OK") == 0 )
						{
							cebm_id = rs.getInt("cebm_id");
							
							// entete de la fiche
							doc.descr.setTransaction( transportID );							
							doc.descr.setFileformat( rs.getString("cebm_fileformat") );
							doc.descr.setBTF( rs.getString("cebm_btf") );

							String orderid = rs.getString("cebm_orderid");
							String datestr = rs.getString("cebm_datefirstrequest");
							doc.descr.setDateSQL( datestr );
							
							long filesize = rs.getLong("cebm_taillefichier");
							
							// user qui a envoye le document (ce n'est pas forcement le signataire qui fournit la clé publique du certificat)
							long cus_id = rs.getLong("cus_id");

							String group = rs.getString("cab_contrat"); 
							String user = rs.getString("cus_userid");

							doc.descr.setSubscription( group );
							// The sender is stored as actor "transp". getActors and getRefString
							// read the first such actor.
							doc.tags.addActor( group, user ,"transp", "" + cus_id);
						}
						else
							cebm_id = -201;
					}
				}
			}
			catch (SQLException e) 
			{
				_logger.info("SQL> "+sql);
				return -120;
			}
			finally
			{
				closeQuietly(statement);
			}
				
			return cebm_id;
		}
		
		return -200;
	}


	
	
	/**
	 * Preparation de la preuve: fichiers inclus
	 * Liste les fichiers a inclure dans l'archive
	 * Identification du fichier referent / contass (data) 
	 * 
	 * @param msgId	identifiant du message
	 * @return				-123 si pas de resultat
	 * 						-120 si erreur SQL
	 */
	private int getFiles( ProofDocument doc, long msgId )
	{
		// Builds two entries per segment of the message, request and response. Segment 2 with data
		// ids 57 and 58 gives "req_2_57.xml" and "rsp_2_58.xml". The files are written to disk and
		// then added to the archive with the segment number as their order. Returns 0 or a
		// negative code.
		int rtn = 0;
		Statement statement 	= null;	
		String sql				= "";
		
		if( _bVerbose )
			_logger.info( "getFiles()..." );
		

		try
		{
			statement = _bddCnxPmf.createStatement();
			
			
			sql	= "SELECT * FROM ced_ebics_segment WHERE cebm_id="+msgId;
			
			if( _bVerbose )
				_logger.info("SQL> " + sql);
			
			
			
			String msgDate = null;			
			
			ArrayList<FileDef> lstFiles = new ArrayList<FileDef>();
			
			ResultSet rs;
			if( (rs = statement.executeQuery(sql)) != null )
			{
				// liste les fichier de la transaction			
				while( rs.next() )
				{
					int numReq = rs.getInt("cese_numsegment");
					
					long idxRequest = rs.getLong("cebd_idrequxml");
					// md5 holds a label until extractDataFile replaces it with the digest.
					lstFiles.add( new FileDef(idxRequest, "req_"+numReq+"_"+idxRequest+".xml", "request", numReq, 0, "message recu") );
					
					long idxResponse = rs.getLong("cebd_idrespxml");
					lstFiles.add( new FileDef(idxResponse, "rsp_"+numReq+"_"+idxResponse+".xml", "response", numReq, 0, "reponse serveur") );
					
					
					// Each row overwrites this, so every file gets the creation date of the last
					// segment read.
					msgDate = rs.getString("cese_datecreation");
				}	
				
				if( (rtn = loadDataFiles( lstFiles ))==0 )
				{
					for (FileDef def : lstFiles)
					{
						doc.arch.addFile( "" + def.id, def.name, def.usage, def.order, def.size, def.md5, msgDate );	
					}
				}
			}
			else
			{
				return -123;
			}
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);			
			return -120;
		}
		finally
		{
			closeQuietly(statement);			
		}
		
		return rtn;		
	}

	
	
	
	/**
	 * Preparation de la preuve: fichiers inclus
	 * 
	 * Enregistre les fichiers dans le dossier temporaire
	 * Pourquoi ne pas creer directement un fichier zip?
	 * 
	 * @param lstFiles la liste des fichiers à enregistrer sur disque
	 * @return				-123 si pas de resultat
	 * 						-120 si erreur SQL
	 */
	private int loadDataFiles( ArrayList<FileDef>lstFiles )
	{
		// Fetches all listed ids in one query and writes each blob to disk through
		// extractDataFile, stopping at the first negative code.
		int rtn = 0;
		Statement statement 	= null;
		String sql				= "";
		
		if( _bVerbose )
			_logger.info("loadDataFiles()..." );
			
		try
		{
			statement = _bddCnxPmf.createStatement();
			
			String lstNum	= "";
			for (FileDef def : lstFiles)
			{
				lstNum += def.id + ",";
			}
			// Drops the trailing comma: ids 57 and 58 give "57,58". The list must not be empty,
			// because with no ids substring(0, -1) throws.
			lstNum = lstNum.substring(0, lstNum.length()-1 );
			
			sql	= "SELECT * FROM ced_ebics_data WHERE cebd_id IN (" + lstNum + ")";

			if( _bVerbose )
				_logger.info("SQL> " + sql);
				
			// on parcourt la liste des fichiers
			FileDef filedef = null;
			ResultSet rs;
			if( (rs = statement.executeQuery(sql)) != null )
			{
				while( rs.next() )
				{
					// identifiant du fichier
					long index = rs.getLong("cebd_id");
										
					// Rows come back in database order, so each one is matched to its FileDef by
					// id.
					for (FileDef def : lstFiles)
					{
						if( def.id == index )
						{
							filedef = def;
							break;
						}
					}
																
					// creation sur disque + lecture md5
					if( (rtn = extractDataFile(rs, "cebd_data", filedef))<0 )
						break;
				}
			}
			else
				return -123;
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);			
			return -120;
		}
		finally
		{
			closeQuietly(statement);			
		}
								
		return rtn;
	}

	
	
	/**
	 * Preparation de la preuve: fichiers inclus
	 * 
	 * Enregistre les fichiers dans le dossier temporaire
	 * Pourquoi ne pas creer directement un fichier zip?
	 * 
	 * @param rs		l'enregistrement de la base de donnees
	 * @param field		le nom du champ incluant le contenu du fichier
	 * @param def		definition du fichier associe
	 * @return				-211 si exception de lecture de la base
	 * 						-210 si exception de creation du fichier
	 * 						-211 si exception d'ecriture sur disque des flux
	 * 						-124 si exception MessageDigest.getInstance 
	 */
	private int extractDataFile( ResultSet rs, String field, FileDef def )
	{
		// Writes the blob column to "<tmpDir>/<def.name>" and fills in def.size and def.md5. A
		// file already there is kept and only measured and hashed, so repeated runs with the same
		// names reuse earlier output. Returns 0; -210 when the file cannot be created; -211 on
		// read or write errors; -124 when MD5 is unavailable.
		int rtn = 0;
		
		if( _bVerbose )
			_logger.info("extractDataFile(" + def.name + ")..." );
				
		try
		{
			// ravi de savoir qu'il existe des blob et pas simplement des flux !!
			Blob bl = rs.getBlob(field);
			def.size = bl.length();
			InputStream is = bl.getBinaryStream();

			File dataFile = new File(_tmpDir+"/"+def.name);

			if ( dataFile.exists() )
			{
				def.size = dataFile.length();
				def.md5 = UtilsFile.md5(_tmpDir+"/"+def.name);
			}
			else
			{			
				FileOutputStream fos = new FileOutputStream(dataFile);
				
				byte[] buffer = new byte[2048];
				
				int lg;
				
				MessageDigest digest = MessageDigest.getInstance("MD5");
				
				while ( (lg = is.read(buffer)) > 0 )
				{
					fos.write(buffer, 0, lg);
					digest.update(buffer, 0, lg);				
				}
				fos.close();
				
				byte[] md5sum = digest.digest();
				// Sign 1 keeps the digest positive. toString(16) writes no leading zeros, so a
				// digest starting with a zero byte gives fewer than 32 characters.
				BigInteger bigInt = new BigInteger(1,md5sum);
				def.md5 = bigInt.toString(16);
				
				// The size is taken from the written file and replaces the blob length read above.
				def.size = dataFile.length();
			}
			
		}
		catch (FileNotFoundException e) 
		{
			return -210;
		} 
		catch (IOException e) 
		{
			return -211;
		}
		catch (NoSuchAlgorithmException e)
		{
			return -124;
		}
		catch (SQLException e) 
		{
			return -211;
		}
	
		return rtn;		
	}

	


	/**
	 * Preparation de la preuve: pieces de verif
	 * 
	 * Enregistre les certificats utilises lors de la transaction
	 *  
	 * @return 	nombre de certificats, -123 si pas de resultat, -120 si erreur SQL
	 */
	public int getUserCerts( ProofDocument doc, long msgId, ProofActor actor )
	{
		// Adds up to three of the actor's certificates in EBICS state OK, newest cer_id first.
		// Each PEM export is written to "<tmpDir>/<actorId>-<type>-<cerId>.cer": actor 12, type
		// "AB", certificate 40 gives "12-ab-40.cer". Returns the actor's certificate count, or
		// -120/-123.
		int rtn = 0;		
		Statement statement 	= null;
		String sql				= "";
		
		if( _bVerbose )
			_logger.info("getUserCerts()..." );		
		
		try
		{
			statement = _bddCnxPmf.createStatement();		

			// liste les certificats et la cle publique utilisés
			sql	=	"SELECT cer.cer_id, cuc_typecert, cer_datacert, cer_exportpem, cer.cer_keymodulus, cer.cer_keyexponent, cer_datedeb, cer_datefin, " +
					"cer_certac, cer_certcn, cer_certou, cer_certemail, cer_certserial " +
					"FROM ced_usr_cert cuc LEFT JOIN ced_certificat cer ON cer.cer_id=cuc.cer_id " +
					"WHERE cuc.cuc_etatebics='OK' AND cuc.cus_id=" + actor.getId() +
					" ORDER BY cer_id DESC LIMIT 3";
			
			if( _bVerbose )
				_logger.info("SQL> " + sql);
			
			ResultSet rs;
			if( (rs = statement.executeQuery(sql)) != null )
			{
				while( rs.next() )
				{
					long cerId			= rs.getLong("cer.cer_id");
					String certType		= rs.getString("cuc_typecert");
					
					// exposant & modulus = les 2 arguments pour générer la cle
					String modulus		= rs.getString("cer_keymodulus");
					String exponent		= rs.getString("cer_keyexponent");

					String strDateB	 	= rs.getString("cer_datedeb");
					String strDateE	 	= rs.getString("cer_datefin");
					
					FileDef def = new FileDef(cerId, "" + actor.getId() + "-" + certType.toLowerCase() + "-" + cerId + ".cer", certType, 0, 0, "" );					
					if( (rtn = extractDataFile(rs, "cer_exportpem", def ))<0 )
						break;
					
					doc.arch.addFile( "" + cerId, def.name, def.usage, def.order, def.size, def.md5 );
					
					// acteurs
					ProofCert cert = new ProofCert(cerId, def.usage, "" + cerId, modulus, exponent, strDateB, strDateE ); 
					cert.setAC( rs.getString("cer_certac"));
					cert.setCN( rs.getString("cer_certcn"));
					cert.setOU( rs.getString("cer_certou"));
					cert.setEmail( rs.getString("cer_certemail"));
					cert.setSerial( rs.getString("cer_certserial"));
					
					actor.addCert( cert );
				}
				
				// This is the size of the actor's whole list, including certificates added by
				// earlier calls.
				rtn = actor.getCerts().size();
			}
			else
				return -123;			
			
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);

			return -120;
		}
		finally
		{
			closeQuietly(statement);
		}		
		
		return rtn;
	}
	

	/**
	 * Preparation de la preuve: pieces de verif
	 * 
	 * @param msgId identifiant du message
	 */
	public int getUserSigners( ProofDocument doc, long msgId )
	{
		// Adds one "signer" actor per signature row of the message, numbered 0, 1, 2 … in row
		// order, and returns the number of signer actors. No rows gives 0, which getActors turns
		// into -203.
		int rtn = 0;		
		Statement statement 	= null;
		String sql				= "";
		
		if( _bVerbose )
			_logger.info("getUserSigners()..." );
		
		
		try
		{
			statement = _bddCnxPmf.createStatement();		

			// recherche les signatures associees au messgaes
			sql	=	"SELECT cebs_sign, cus.cus_id, cus.cus_userid, cabo.cab_id, cabo.cab_contrat " +
					"FROM ced_ebics_signature cebs " +
					"LEFT JOIN ced_user cus ON cus.cus_id = cebs.cus_id " +
					"LEFT JOIN ced_abonnement cabo ON cabo.cab_id = cus.cab_id " +
					"WHERE cebm_id=" + msgId; 
			
			if( _bVerbose )
				_logger.info("SQL> " + sql);
			
			
			ResultSet rs;
			if( (rs = statement.executeQuery(sql)) != null )
			{
				int iSigner = 0;
		
				while( rs.next() )
				{					
					// recup des ref DB
					long cusId = rs.getLong("cus_id");

					// recup les infos abonnement/user
					String group = rs.getString("cab_contrat") ;
					String user	 = rs.getString("cus_userid");					
					doc.tags.addActor( group, user, "signer", "" + cusId, iSigner );
					
					iSigner++;
				}
				rtn = doc.tags.getActors("signer").size();			
			}
			else
				return -123; // attention, no signer est normal/valide
			
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);
			return -120;
		}
		finally
		{
			closeQuietly(statement);
		}
				
		return rtn;
	}

	
	/**
	 * Recuperation de tous les usages
	 * 
	 * @param doc
	 * @param msgId
	 * @return 0 si ok, sinon code d'erreur negatif
	 */
	private int getActors( ProofDocument doc, long msgId )
	{
		// Collects certificates for the sender and all signers. The sender ("transp") and each
		// signer must have exactly 3 certificates, and at least one signer must exist. Returns 0
		// on success, -202 when a certificate count is short, -203 when no signer is found, or a
		// negative code passed up from the queries.
		int rtn = 0;

		if( _bVerbose )
			_logger.info("getActors()..." );
		
	
		// cert user
		ArrayList<ProofActor> userTransp	= doc.tags.getActors("transp");
				
		// getUserCerts returns the actor's total certificate count, so the test against 3 assumes
		// the actor held no certificates before this call.
		if( userTransp.size()>0 && (rtn = getUserCerts( doc, msgId, userTransp.get(0) ))==3 )		
		{
			// cert signataires (si il y en a)
			if( (rtn = getUserSigners( doc, msgId )) > 0 )
			{
				// charge les certificats des signataires
				ArrayList<ProofActor> userSign = doc.tags.getActors("signer");
							
				int iActor = 0;
				for (ProofActor actor : userSign)
				{
					if ( (rtn = getUserCerts( doc, msgId, actor ))==3 )
						iActor++;
					else
					{
						if( rtn>=0 )
							rtn = -202;
						
						break;
					}
				}

				// si ok, c'est que tous les signataires ont les bons certificats sinon code d'erreur
				if ( iActor == userSign.size() )
					rtn = 0;
			}
			else
			{
				if( rtn>=0 )
					rtn = -203;
			}
		}
		else if( rtn>=0 )
			rtn = -202;
		
		return rtn<0?rtn:0;
	}
	
	
	
	/**
	 * Enregistrement de la preuve: stockage du fichier zip dans la base 
	 * 
	 * @param archname le nom des fichiers temporaires (sans extension)
	 */
	private long ArchToBdd( ProofDocument doc, long ref, String msgId, String archname, String tmpDir )
	{
		// Writes the XML proof and the zip archive "<tmpDir>/<archname>.xml" and ".zip" into
		// ced_tmp_preuves in the cache base, and returns the generated key. A proof already stored
		// for the same protocol, message id, transaction and date is not inserted again. In that
		// case 0 is returned, which store() treats as success.
		PreparedStatement statement 	= null;
		String sql						= "";
		
		try 
		{		
			// The date is converted once and used for both the duplicate check and the insert, so
			// both compare the same value.
			String dateRequest = UtilsDate.GMTtoSQL( doc.descr.getDate() );
			
			// Test si il y a déjà une preuve
			sql = "SELECT COUNT(cpe_id) AS NB FROM ced_tmp_preuves WHERE cpe_protocole='Ebics' AND cbfm_id=" + ref + " AND cpe_ref=? AND cpe_date=?";
			PreparedStatement ctrlStatement = _bddCnxCache.prepareStatement(sql);
			ctrlStatement.setString( 1, doc.descr.getTransaction() );
			ctrlStatement.setString( 2, dateRequest );
			ResultSet rs;
			if( (rs = ctrlStatement.executeQuery()) != null && rs.next()	)
			{
				int nb = rs.getInt("NB");
				if( nb > 0 )
				{
					_logger.warn("Preuve déjà constituée");
					return 0;
				}
			}
			else
			{
				_logger.warn("Erreur sur le compte rendu de la  requête");
				return -123;
			}
			
			// TODO Il faudrait vérifier si l'erreur est liée à un message déjà traité et ignoré sans erreur si vrai
			
			// Preuve
			sql = "INSERT INTO ced_tmp_preuves (cpe_protocole, cbfm_id, cpe_ref, cpe_date, cpe_xml, cpe_data) VALUES (\"Ebics\", '"+ref+"', ?, ?, ?, ?)";		
	    	
	    	// on fait l'insert
	    	statement = _bddCnxCache.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS  );
	    	statement.setString( 1, doc.descr.getTransaction() );
	    	statement.setString( 2, dateRequest );
	
			// Fichier XML (la preuve)
	    	File xmlFile = new File( tmpDir +"/"+ archname + ".xml" );
	    	FileInputStream xmlStream = new FileInputStream( xmlFile );
	
			// Fichier zip (les données)
	    	File dataFile = new File( tmpDir +"/"+ archname + ".zip" );
	    	FileInputStream dataStream = new FileInputStream( dataFile );
	    	
    	    // stockage dans la BDD
    	    statement.setBinaryStream( 3, xmlStream, (int)xmlFile.length() );
    	    statement.setBinaryStream( 4, dataStream, (int)dataFile.length() );
    	    
    	    // execution
    	    statement.executeUpdate();

			// The generated key goes to _proofEnregId, which getRef() exposes. It stays -1 when no
			// key comes back.
			rs = statement.getGeneratedKeys();
									
			if( rs.next()) 
				_proofEnregId = rs.getLong(1);
			
			dataStream.close();
			dataStream = null;
			xmlStream.close();
			xmlStream = null;
			
			statement.close();
	    }
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);
			_logger.error("### ERROR ###  " + e.getMessage());
			
			return -120;
		} 
		catch (FileNotFoundException e)
		{
			_logger.error("### ERROR ###  " + e.getMessage());

			return -211;
		}
		catch (IOException e) 
		{
			_logger.error("### ERROR ###  " + e.getMessage());
			e.printStackTrace();
		} 
		finally
		{
			closeQuietly(statement);
		}

		return _proofEnregId;
	}

	
	/**
	 * Locate the cbn_code used
	 * 
	 * @param TransactionID
	 * @return
	 */
	public String getCbn( String TransactionID )
	{
		// Returns the bank code of the first matching row, "" when no row matches, or null on SQL
		// error.
		String cbnCode			= "";		
		PreparedStatement statement 	= null;
		String sql				= "";
		
		if( _bVerbose )
			_logger.info("getCbn()..." );
		
		try
		{
			sql	=	"SELECT cabo.cbn_code " +
					"FROM ced_ebics_message cem " +
					"LEFT JOIN ced_user cus ON cus.cus_id=cem.cus_id " +
					"LEFT JOIN ced_abonnement cabo ON cus.cab_id=cabo.cab_id " +
					"WHERE cebm_transactionid=?";

			statement = _bddCnxPmf.prepareStatement(sql);
			statement.setString( 1, TransactionID );

			if( _bVerbose )
				_logger.info("SQL> "+sql);
			
			ResultSet rs;
			if( (rs = statement.executeQuery()) == null )
				return null;

			if( rs.next() ) 			// TODO il peut y avoir plusieurs tuples si il y a eu plusieurs requêtes !
				cbnCode = rs.getString("cbn_code");
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> "+sql);
			return null;
		}
		finally
		{
			closeQuietly(statement);
		}
		
		
		return cbnCode;
	}
	
	
	
	/**
	 * TODO OFS/OFPTP/XYZONLINE
	 * @param TransportID Id de la transaction
	 * @return retourne l'id >0 ou <=0 si erreur 
	 */
	public long createArch( String TransportID )
	{
		// Same as createArch(null, TransportID, null): the bank is looked up from the transaction,
		// there are no extra files, and export is on.
		return createArch( null, TransportID, null );
	}
	
	
	/**
	 * TODO OFS/OFPTP/XYZONLINE
	 * @param cbnCode
	 * @param TransportID Id de la transaction
	 * @return retourne l'id >0 ou <=0 si erreur 
	 */
	public long createArch( String cbnCode, String TransportID )
	{
		return createArch( cbnCode, TransportID, null );
	}
	
	
	/**
	 * TODO OFS/OFPTP/XYZONLINE
	 * 
	 * ProofFileDescr[] otherFiles
	 * 
	 * @param cbnCode
	 * @param TransportID Id de la transaction
	 * @return retourne l'id >0 ou <=0 si erreur 
	 */
	public long createArch( String cbnCode, String TransportID, ProofFileDescr[] otherFiles )
	{
		return createArch( cbnCode, TransportID, otherFiles, true );
	}
	
	/**
	 * [EXTERNAL PROVIDER]
	 * 
	 * Extraction de la preuve, creation de l'archive
	 * Ouverture de la base de donnees, recherche des informations 
	 * Fermeture de la base de donnees
	 * 
	 * @param TransportID	Reference de la transaction dont il faut extraire la preuve
	 * @return				retourne l'id > 0
	 * 						retourne -101
	 * 						retourne -xxx (code d'erreur negatif)
	 */
	public long createArch( String cbnCode, String TransportID, ProofFileDescr[] otherFiles, boolean bExport  )
	{
		// Builds the proof for one transaction (header, files, actors and certificates), then
		// exports it to tmpDir when bExport is set. Returns the message id on success or a
		// negative code. A failed ini load returns the loader's code.
		int rtn = 0;
		_proofEnregId	= -1;
		
		if ( _inifile == null )
			return _lastError;
		
		String bddCnxStr =  "";
		
		if(cbnCode!=null && cbnCode.length()>0)
		{
			_cbnCode = cbnCode;
			bddCnxStr = _inifile.getParam( INI_BASE_SECTION , _cbnCode);
		}
		else
		{
			// A single space marks the bank as unknown. The PMF connection string is used, and the
			// bank code is looked up from the transaction after connecting.
			_cbnCode = " ";
			bddCnxStr = _cnxStringPmf;
		}
		if( _cbnCode.length() > 0 )
		{
			// ouvre la connexion avec la base de donnees si elle n'est pas deja maintenue ouverte
			if( (_bddAccessPmf != null && _bddCnxPmfKeepAlive) || (rtn = bdd_init(bddCnxStr)) == 0 )
			{
				// initialise le document d'archivage
				_document	= new ProofDocument();

				// detection de la banque
				if( _cbnCode.charAt(0) == ' ' )
					_cbnCode = getCbn(TransportID);
				
				_document.descr.setBank(_cbnCode);

				if( otherFiles != null && otherFiles.length>0 )
				{
					// Entries with null or blank names are skipped. Every other named file must
					// exist, and one missing file aborts with -211.
					for( ProofFileDescr file : otherFiles )
					{
						if( file != null && file.getName() != null && file.getName().trim().length()>0 )
						{
							File f = new File( file.getName() );

							if(f.exists() )
							{
								// hydrate the file descriptrion
								ProofFileDescr prfFile = file.clone();
								prfFile.setSize( f.length() );
								prfFile.setMD5( UtilsFile.md5(file.getName()) );									
								_document.arch.addFile( prfFile );
							}
							else
								return -211;
						}
					}
				}
				
				if( _inifile.getParam( INI_EBICS_SECTION, EBICS_REF ) != null )
				{
					// The value must contain exactly one dash, as in "NAME-VER", giving name and
					// version. Any other form aborts.
					String[] version = _inifile.getParam( INI_EBICS_SECTION, EBICS_REF ).split("-");

					if( version != null && version.length == 2  )
						_document.descr.setProtocole( version[0], version[1] );
					else
						return _lastError;
				}
				
				
 				// transaction (members specifics)
				if( (_cbfmId = getMessage(_document, TransportID)) > 0 )
				{
					// liste les fichiers a archiver
					if( (rtn = getFiles(_document, _cbfmId)) == 0 )
					{		
						// profils des acteurs et leurs certificats (pieces de verif)
						rtn = getActors(_document, _cbfmId);
					}
				}
				else
					rtn = -200;
				
				// The connection is closed before export, which works only from the document and
				// the temporary files.
				if( !_bddCnxPmfKeepAlive )
					bdd_end();

				// génère l'archive des données (zip, xml, certificats)
				if( bExport && rtn == 0 )
					rtn = export();

				return (rtn==0?_cbfmId:rtn);
			}

			return rtn;
		}
		else
			return -101;
	}


	/**
	 * Export de la preuve sur disque
	 * @return	-xxx (code d'erreur negatif)
	 * 			sinon 0 (OK = archive dans {TMP_DIR} + sous usager)
	 */
	public int export()
	{
		// reset du nom de l'archive
		_archFile = "";
		// cree le fichier zip dans le repertoire temp
		int rtn = _document.export( "arch_" + _document.descr.getTransaction(), _tmpDir );
		// Needs a document from createArch. On success the extracted source files listed by the
		// document are deleted from tmpDir, so a later run extracts them again.
		if( rtn == 0 )
		{
			// Preparation des parametres d'archivage
			_archFile = "arch_" + _document.descr.getTransaction() + ".zip";

			// supprime les fichiers restant
			ArrayList<String> files = _document.arch.getFiles( _tmpDir );
			for (String filename : files)
			{
				UtilsFile.DeleteFile( filename );
			}
		}
		
		return rtn;
	}
	
	/**
	 * [EXTERNAL PROVIDER]
	 * 
	 * TODO ressortir le retour de l'ID
	 * 
	 * Stockage de la preuve dans la base d'archivage
	 * Ouverture de la base de donnees, enregistrement 
	 * Fermeture de la base de donnees
	 * 
	 * @return				retourne l'id > 0
	 * 						retourne -120 (pas de base d'archivage ou erreur SQL)
	 * 						retourne -xxx (code d'erreur negatif)
	 */
	public long store()
	{
		return store( false );
	}

	
	
	/**
	 * [EXTERNAL PROVIDER]
	 * 
	 * TODO ressortir le retour de l'ID
	 * 
	 * Stockage de la preuve dans la base d'archivage
	 * Ouverture de la base de donnees, enregistrement 
	 * Fermeture de la base de donnees
	 * 
	 * @return				retourne l'id > 0
	 * 						retourne -xxx (code d'erreur negatif)
	 */
	public long store( boolean keepAlive  )
	{
		// Stores the exported proof of the last createArch in the archive base. It reads
		// "arch_<transaction>.zip" and ".xml" from tmpDir, so an exporting createArch must run
		// first. Returns the stored id, 0 when the proof already existed, or a negative code. The
		// temporary files are deleted only on success.
		int rtn = 0;
		long archId = 0;
		_proofEnregId=-1;
				
		_logger.info("store() ...");
		
		if( _bVerbose )
			System.out.println( "store()..." );
		
		if(_document==null)
		{
			_lastErrorStr = "document is null";
			return -1;
		}
		
		String TransportID 	= _document.descr.getTransaction();
		
		if( _bVerbose )
			System.out.println( "TransportID='"+TransportID+"'" );

		if( rtn == 0 )
		{
			if( _bVerbose )
				System.out.println( "CnxStr: '"+_cnxStringPmf+"'" );
			
			// The base is chosen in this order: setArchBase, ini ArchBase, ini CacheBase, then the
			// PMF string. A value starting with "host=" is used as a connection string; anything
			// else is a key in BASE_DATA.
			if( _cnxStringCache == null || _cnxStringCache.length() <=0 )
			{
				String bddArch = _inifile.getParam( INI_PROOF_SECTION, INI_PROOF_ARCH_BDD );
				if( bddArch == null  || bddArch.length()<0 )
					bddArch = _inifile.getParam( INI_PROOF_SECTION, INI_PROOF_CACHE_BDD );
				if( bddArch == null  || bddArch.length()<0 )
					bddArch = _cnxStringPmf;

				if( bddArch.startsWith("host=") )
					_cnxStringCache = bddArch;
				else
					_cnxStringCache = _inifile.getParam( INI_BASE_SECTION , bddArch );
			}

			if( _cnxStringCache.length() > 0 )
			{
				// With keepAlive an already open cache connection is reused. Otherwise a fresh one
				// is opened and closed at the end.
				if( (_bddAccessCache == null || !keepAlive) && (rtn = bdd_initCache(_cnxStringCache)) != 0 )
				{
					if( _bVerbose )
						System.out.println( "Connextion a la base de cahe impossible" );					
					return rtn;
				}

				if( rtn == 0 && (archId = ArchToBdd( _document, _cbfmId, _document.descr.getTransaction(), "arch_" + TransportID, _tmpDir )) < 0 )
					rtn = (int)archId;

				if( _bVerbose )
					System.out.println( "archived: ref=" + archId );
				
				// suppression des fichiers
				if( rtn == 0 )
				{
					UtilsFile.DeleteFile( _tmpDir + "/arch_" + TransportID + ".zip" );
					UtilsFile.DeleteFile( _tmpDir + "/arch_" + TransportID + ".xml" );
				}
				
				// fermeture de la base
				if( !keepAlive )
					bdd_endCache();
			}
			else
			{
				if( _bVerbose )
					System.out.println( "CnxStr is null" );
				return -120;
			}
		}
		
		return (archId>=0?archId:rtn);
	}
	


	public boolean setProtocole( String name, String version )
	{
		if( _document != null )
		{
			_document.descr.setProtocole( name, version );
			
			return true;
		}
		
		return false;
	}

	public boolean setServer( String host, String name, String version )
	{
		if( _document != null )
			_document.descr.setSource( host, name, version );

		return false;
	}
	
	
	
	public long addFile( long ref, String filename, String descr )
	{
		return -1;
		
		
	}
	
	/**
	 * Ajoute le % de validite du fichier
	 * @param f 0 > ... > 100 valeur en pourcentage
	 */
	public void setValid( double f )
	{
		// Clamps to 0..100 and formats with two decimals: 7.5 gives "7.50" and 150 gives "100.00".
		// DecimalFormat uses the default locale, so the separator may be a comma.
		if( _document != null )
		{
			double val = f ;
			if( val <0 ) val = 0;
			if( val >100 ) val = 100;
			
			DecimalFormat df = new DecimalFormat("##0.00");			
			_document.descr.setValid( df.format(val) );
		}
	}
	
	/**
	 * The file format is taken from the current document header.
	 */
	public void setDataFile( long id, String descr )
	{
		setDataFile( id, _document.descr.getFileFormat(), descr );
	}	
	

	public void setDataFile( long id, String fileformat, String descr )
	{
		if( _document != null )
			_document.descr.setFile( id + "" , fileformat, descr );
	}

	
	/**
	 * Adds a local file under the fixed id REDONE_FILE_ID as the data file. Returns false when
	 * there is no document or the file does not exist.
	 */
	public boolean setDataFile( String filename, String descr )
	{
		if( _document != null )
		{
			File f = new File( filename );
			if( f.exists() )
			{
				_document.arch.addFile( REDONE_FILE_ID, filename, "data", 0, f.length(), UtilsFile.md5(filename) );
				setDataFile( REDONE_FILE_ID, descr );
				
				return (true);
			}
		}
		
		return (false);
	}
	
	/**
	 * Rebuilds the plain data file of a transaction from its stored segments. The segments are
	 * joined as base64 text, decoded, decrypted with the transaction key, then inflated. Returns
	 * the path "<tmpDir>/<transactionID>.dta", or null on a database or file error. The
	 * intermediate files are removed only when every step has run.
	 */
	public String redoDataFile( String transactionID )
	{
		String filename = null;
		// Opens the PMF connection unless one is kept alive, and closes it at the end under the
		// same rule.
		if( _bddAccessPmf == null || !_bddCnxPmfKeepAlive )
			bdd_init(_cnxStringPmf);
		
		PreparedStatement statement 	= null;
		String sql				= "";
		
		if( _bVerbose )
			_logger.info( "redoDataFile()..." );

		try
		{
			// The join returns every data segment of the transaction together with its message
			// row, so each row also carries the transaction key.
			sql	= "SELECT * FROM ced_ebics_data ced INNER JOIN ced_ebics_segment ces ON ces.cebd_iddata = ced.cebd_id LEFT JOIN ced_ebics_message cem ON ces.cebm_id =cem.cebm_id WHERE cebm_transactionid=?"; 

			statement = _bddCnxPmf.prepareStatement(sql);
			statement.setString( 1, transactionID );

			if( _bVerbose )
				_logger.info("SQL> " + sql);
			
			// on parcourt la liste des segments
			ResultSet rs;
			if( (rs = statement.executeQuery()) == null )
				return null;

			String b64_filename = _tmpDir + "/" + transactionID + ".b64"; 
			String crypted_filename = _tmpDir + "/" + transactionID + ".cry"; 
			String zipped_filename = _tmpDir + "/" + transactionID + ".zip"; 
			String data_filename = _tmpDir + "/" + transactionID + ".dta"; 
			
			String transactionKey = "";
							
			FileOutputStream ostream = new FileOutputStream( b64_filename );
			
			// Segments are appended in the order the result set returns them. The base64 text can
			// only be decoded once all parts are joined.
			while( rs.next() )
			{
				// The key is read from every row and the last one is kept. All rows belong to one
				// message.
				transactionKey = rs.getString("cebm_transactionkey");

				InputStream segdata = rs.getBinaryStream("cebd_data");
						
				int nRead;
			    byte[] buff = new byte[1024*4];
			    while( (nRead = segdata.read(buff)) > 0 )
			    {
			    	ostream.write(buff, 0, nRead);
			    }

	  			segdata.close();
	  			segdata = null;
			}

			ostream.close();
			ostream = null;

			// Each step removes one layer: the decoded bytes are the cipher text, and the
			// decrypted bytes are the compressed data. Changing the order breaks the chain.
			Base64_decoder( b64_filename, crypted_filename );
			
			DecryptCypherAut(crypted_filename, transactionKey, zipped_filename );
			
			decompress( zipped_filename, data_filename );
			
			UtilsFile.DeleteFile(b64_filename);				
			UtilsFile.DeleteFile(crypted_filename);
			UtilsFile.DeleteFile(zipped_filename);
			
			filename = data_filename;
		}
		catch (SQLException e) 
		{
			_logger.info("SQL> " + sql);
			_logger.error("Base connexion failed" + e.getMessage());			
		}
		catch (FileNotFoundException e) 
		{
			_logger.error("Unable to create file(w) '"+filename+"' : " + e.getMessage());
			
		} 
		catch (IOException e) 
		{
			_logger.error("sql binary field 'cebm_data' read error : " + e.getMessage());
		}
		finally
		{
			closeQuietly(statement);			
		}
		
		if( !_bddCnxPmfKeepAlive )
			bdd_end();
		
		return filename;
	}
	
	/**
	 * Opens b64file and decodes it into filename. Returns false when the file cannot be opened or
	 * decoding fails.
	 */
	boolean Base64_decoder( String b64file, String filename)
	{
		if( _bVerbose )
			_logger.info("base64_decode()..." );

		boolean bRtn = false;
		
		FileInputStream istream;
		try 
		{
			istream = new FileInputStream( new File( b64file ));
			
			bRtn = Base64_decoder( istream, filename );

			istream.close();
			istream = null;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return bRtn;
	}
	
	
	/**
	 * Uses the basic java.util.Base64 decoder, which rejects line breaks and any other character
	 * outside the base64 alphabet with an IOException. In that case the result is false and a
	 * partial output file may remain.
	 */
	private boolean Base64_decoder( InputStream datastream, String filename)
	{
		if( _bVerbose )
			_logger.info("b64_decode()..." );
	    
		try 
		{
	        OutputStream outputStream = new FileOutputStream(filename);
	        Base64.Decoder enc = Base64.getDecoder();

	        InputStream inpt2 = enc.wrap( datastream );
	        
	        int b1;
	        while ((b1 = inpt2.read()) != -1) 
	        {
	            outputStream.write(b1);
	        }
	        
	        inpt2.close();
	        outputStream.close();
	        
	        return true;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}	

	
	/**
	 * Streams cryptedFile through the cipher built by createAESCBCX923Padding into outputfile.
	 * pKey is the key as hex text, so it must be 32, 48 or 64 digits for an AES key of 16, 24 or
	 * 32 bytes. Bad hex throws IllegalArgumentException, which is not caught here. Returns false
	 * on an I/O error.
	 */
	public boolean DecryptCypherAut( String cryptedFile, String pKey, String outputfile )
	{
	    byte[] buf = new byte[512];

		if( _bVerbose )
			_logger.info("decrypt()..." );
		
	    try 
	    {
			OutputStream output = new FileOutputStream(outputfile);

		    SecretKeySpec key = new SecretKeySpec(fromHex(pKey), "AES");
		    
		    CedCipher bc = CedCipher.createAESCBCX923Padding(new KeyParameter( key.getEncoded() ));
			
		    OutputStream out = new CipherOutputStream( bc, output );

			InputStream in = new FileInputStream( cryptedFile ) ;
		    int numRead = 0;
		    while ( (numRead = in.read(buf)) >= 0)
		    {
		        out.write(buf, 0, numRead);
		    }

			out.close(); out = null;
		    in.close(); in = null;
		    output.close(); output = null;
	    
	    } 
	    catch (IOException e) 
	    {
		    e.printStackTrace();
		    return false;			
		}
	    
	    
	    return true;		
	}
	
	

	/**
	 * Inflates a deflate stream into dest. The default Inflater behind InflaterOutputStream
	 * expects zlib-wrapped data, so the input must be such a stream and not a zip archive with
	 * entries. I/O errors come back as RuntimeException.
	 */
	boolean decompress( String zipfile, String dest) throws ZipException, IOException
	{
		if( _bVerbose )
			_logger.info("decompress()..." );
		
		try
		{
		      InputStream in = new FileInputStream(new File(zipfile));
		      
		      FileOutputStream fileOutput = new FileOutputStream( dest );		      
		      InflaterOutputStream inflaterOutput = new InflaterOutputStream(fileOutput);
		      
		      int count ;
		      byte[] chunk = new byte[4096];
		      while ((count = in.read(chunk)) != -1) 
		      {
		    	  inflaterOutput.write( chunk, 0, count );		    	  
		    	  inflaterOutput.flush();
		      }

		      inflaterOutput.close();
		      inflaterOutput = null;
		      
		      in.close();
		      in = null;
		      
		      fileOutput.close();
		      fileOutput = null;
		      
		      return true;
		}
		catch(IOException e)
		{
				throw new RuntimeException(e);
		}
	}
	
////////////////////////////////////////////////

	
	static int charValue(char c)
	{
		// Maps one hex digit, either case, to 0..15: '7' gives 7, 'c' and 'C' both give 12.
		// Anything else throws IllegalArgumentException.
		if(c >= '0' && c <= '9')
			return c - 48;
		if(c >= 'a' && c <= 'f')
			return (c - 97) + 10;
		if(c >= 'A' && c <= 'F')
			return (c - 65) + 10;
		else
			throw new IllegalArgumentException("Not a number '" + c+ '\'');
	}

	/**
	 * Turns a hex string into bytes, two digits per byte, high digit first: "0aF3" gives {0x0A,
	 * 0xF3}. An odd length throws, and so does any non-hex character through charValue.
	 */
	private static byte[] fromHex(String s)
		{
			if(s.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits");
			byte result[] = new byte[s.length() / 2];
			int pos = 0;
			for(int j = 0; j < result.length; j++)
			{
				char highChar = s.charAt(pos++);
				char lowChar = s.charAt(pos++);
				// The high digit fills the upper four bits: 'f','3' gives 15 << 4 | 3 = 243,
				// stored as the byte 0xF3.
				result[j] = (byte)(charValue(highChar) << 4 | charValue(lowChar));
			}
	
			return result;
		}
	



	
	
	/**
	 * Fermeture du statement si ouvert
	 * @param statement
	 */
	private static void closeQuietly( Statement statement )
	{
		// Close errors are dropped so they do not replace the caller's result code.
		if( statement != null )
		{
			try
			{ 
				statement.close();
			}
			catch (SQLException e2) 
			{
			}
		}	
	}
	
}
