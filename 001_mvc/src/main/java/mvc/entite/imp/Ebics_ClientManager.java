/*
 * Loads one EBICS subscriber, meaning a contract row plus one of its users, from the relational
 * database. It then answers the server's questions about that subscriber: rights per file format
 * or BTF parameters, signature rules, certificate state and counts, order IDs, HAA/HKD/HTD XML and
 * per-subscription parameters. One of the two ChargerClient overloads has to run first, because it
 * fills _usrID, _cabID, the three cached certificate IDs and the Ebics_Client that most later
 * queries and updates read. The rights lookups also record the matched service type in _cse_type.
 * The certificate writers read keys from the loaded client and update the cached certificate IDs,
 * so later calls on the same instance target the new rows.
 */
package mvc.entite.imp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import mvc.entite.Ebics_Client;
import mvc.entite.Ebics_ClientAction;
import mvc.entite.Ebics_Evenement;
import mvc.obj.Ebics_BaseKey;
import mvc.obj.Ebics_BaseKey.enumTypeKey;
import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Date;
import mvc.obj.Ebics_PartnerInfo;
import mvc.obj.Ebics_UserInfo;
import mvc.obj.Ebics_UtilityXML;
import mvc.obj.ebics.Ebics_BTFOrderParams;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.ebics.Ebics_OrderID;
import mvc.obj.ebics.Ebics_Version;
import mvc.utils.Ebics_UtilityCertificat;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * An instance tracks one subscriber at a time. The fields below start at zero or null, and each
 * ChargerClient call overwrites them, so an instance describes whichever client it loaded last.
 */
public class Ebics_ClientManager extends Ebics_Manager {
	/**
	 * This is the default logger taken from the static config accessor. The constructor replaces
	 * it with a class-specific logger when a config object is supplied.
	 */
	private Logger _logger= Ebics_Config.GetLogger();
	
	private static final String    EBICS_ABONNEMENT_PARAM_CTRL_HABILITATION = "[CTRL_HABILITATIONS]ACTIF";
	private static final String    EBICS_ABONNEMENT_PARAM_SOUSCRIPTION_HABILITATION = "[CTRL_HABILITATIONS]SOUSCRIPTION";
	private static final String    EBICS_ABONNEMENT_PARAM_PSRPROTO_GEN = "[EBICS_SRV]PSRPROTO_GEN";
	private static final String    EBICS_ABONNEMENT_PARAM_VERSIONS_ALLOWED = "[EBICS_SRV]VERSIONS_AUTORISEES";
	private static final String    EBICS_ABONNEMENT_PARAM_B64_LINEARIZE = "[EBICS_SRV]LINEARIZE_B64";
	
	private static final String CBT_KEY="CBT_KEY";
	/**
	 * This is the column name that getPsrProtocolaireCfg, getB64LinearizeCfg and
	 * getProtocoleVersionsCfg read to get a subscription parameter's value from
	 * ced_abonnement_params.
	 */
	public static final String CBT_VAL="CBT_VAL";
	
	
	/**
	 * This is the subscription row id, and it stays 0 until a client is loaded. While it is 0,
	 * getIdUsersAbonnement skips its query and returns an empty list.
	 */
	private int _cabID=0;
	/**
	 * This is the user row id (cus_id). It is the filter for the rights, certificate, order-ID
	 * uniqueness and state-update queries, so it must be set by ChargerClient before those run.
	 */
	private int _usrID;

	private Ebics_Client _client;
	/**
	 * Holds the service type of the last rights lookup that matched a row. A later lookup that
	 * finds nothing leaves the previous value in place, because only the success branches assign
	 * it.
	 */
	private String         _cse_type;
	/**
	 * getIdUsersAbonnement clears and refills this list on each call and returns the list object
	 * itself. A caller that keeps the returned list will therefore see its contents change on the
	 * next call.
	 */
	List<Integer> _listUsers = new ArrayList<Integer>();
	// Certificat ebics
	private int            _cerIDAuthentification;
	private int            _cerIDEncryption;
	private int            _cerIDSignature;
	
    /**
     * Retourne l'identifiant du certificat suivant son type
     * @param type
     * @return
     */
    public int getID(String type) {
        // Maps the type codes "SIGN", "AUTH" and "CRYPT" to the cached certificate ids, using an
        // exact, case-sensitive comparison. Any other string returns 0, and a null type throws
        // NullPointerException from compareTo.
        if (type.compareTo("SIGN") == 0) {
            return _cerIDSignature;
        }
        if (type.compareTo("AUTH") == 0) {
            return _cerIDAuthentification;
        }
        if (type.compareTo("CRYPT") == 0) {
            return _cerIDEncryption;
        }
        return 0;
    }
	
	/**
	 * Class d'accès aux informations du client EBICS 
	 * @param conf acces a la config et base de données du serveur 
	 * @param evenement raport d'evenement
	 */
	public Ebics_ClientManager( Ebics_Config conf,Ebics_Evenement evenement) {
		// super(conf) must run before anything else. The class-specific logger replaces the static
		// default only when conf is non-null, so with a null conf the logger from
		// Ebics_Config.GetLogger() stays in use.
		super(conf);
		 _evenement = evenement;
		 if (conf != null) _logger = conf.getLogger(Ebics_ClientManager.class);
	} // Ebics_ClientManager
	
	public int getUSR_ID() {
		return _usrID;
	} // getUSR_ID

	public int getCAB_ID() {
		return _cabID;
	} // getCAB_ID

	public String getCSE_type() {
		return _cse_type;
	} // getCSE_type

	public Ebics_Client GetClient() {
		return _client;
	} // GetClient
    
    /**
     * Retourne le mode base64 paramétrer pour un client
     * @return
     */
    public Base64.Encoder getB64Encoder(){
        // Without a loaded client, or when the linearize parameter is off, the MIME encoder is
        // used; that encoder wraps output into 76-character lines separated by CRLF. When
        // getB64LinearizeCfg returned true at load time, the basic encoder produces a single
        // unbroken line.
        if (_client==null) return Base64.getMimeEncoder();
        if ( _client.getB64ModeCfg() )
            return Base64.getEncoder();
        return Base64.getMimeEncoder();
    } //getB64Encoder

	/**
	 * Chargement du client, à partir de son numéro de partenaire (EBICS) et de son userid
	 * @param pPartnerID
	 * @param pUserID
	 * @param pSystemID
     * @return objet client encapsulant les info
	 */
	public Ebics_Client ChargerClient( String pPartnerID, String pUserID, String pSystemID) throws Ebics_Exception {
		// Looks up the user by EBICS user id inside the contract whose cab_contrat equals the
		// partner id, restricted to the server's function code and bank code from the config. It
		// fills a new Ebics_Client, its subscription parameters and its active certificates. When
		// no row matches, _client is set to null and null is returned. Any SQLException becomes an
		// EBICS_INTERNAL_ERROR Ebics_Exception carrying only a fixed message.
		EcritLogInf( "sql: Chargement d'un client (" + pPartnerID + ", " + pUserID + ")...");
		ResultSet viRes = null;
		try {
			// Both the subscription and the user must be flagged active ('1'), and the
			// subscription state must be above 0. The user id condition sits in the join's ON
			// clause, so only that user's row is joined to the contract.
			String viRequete = "SELECT * FROM ced_abonnement ";
			viRequete += "INNER JOIN ced_user ON (ced_user.cab_id = ced_abonnement.cab_id AND cus_userid = :pUserID) ";
			viRequete += "WHERE ced_abonnement.cab_contrat = :pPartnerID ";
			viRequete += "AND ced_abonnement.cab_bactif = '1' ";
			viRequete += "AND ced_user.cus_bactif = '1' ";
			viRequete += "AND ced_abonnement.cab_etat > 0 "; // Abonnement activé
			viRequete += "AND ced_abonnement.cfu_code = :pCodeEbics ";
			viRequete += "AND ced_abonnement.cbn_code = :pCbnCode ";

			// Values are bound by name instead of being concatenated into the SQL text. This means
			// partner and user ids received from the request are never spliced into the query.
			NamedParameterStatement selReq = new NamedParameterStatement( _connection, viRequete);
			selReq.setString("pUserID", pUserID);
			selReq.setString("pPartnerID", pPartnerID);
			selReq.setString("pCodeEbics", _config.GetCfu_Code());
			selReq.setString("pCbnCode", _config.getCbnCode());

			_logger.info( "[SQL > " + selReq.getStatement().toString());
			viRes = selReq.executeQuery();
			_logger.info( "sql: -> " + (viRes!=null?"ok":"FAILED"));

			// Only the first row is read. If several users in matching subscriptions share the
			// user id, the first one returned by the database is the one loaded.
			if ( !viRes.first()) {
				_logger.error( "Aucun client trouvé");
				_client = null;
				return _client;
			} // fin si
			// Both ids must be stored before the parameter lookups below, because
			// isHabilitationFineActive, getPsrProtocolaireCfg, getB64LinearizeCfg and
			// getProtocoleVersionsCfg all filter on _cabID. The certificate query also needs
			// _usrID.
			_usrID = viRes.getInt("cus_id");
			_cabID = viRes.getInt("cab_id");
			_client = new Ebics_Client();
			
			_client.setEtatEbics(viRes.getString("cus_etatebics"));
			_client.setEmail(viRes.getString("cus_email"));
			_client.setUserEtat(viRes.getInt("cus_etat"));
			_client.setNom(viRes.getString("cus_nom"));
			_client.setUserDemo(viRes.getInt("cab_demo"));
			_client.setPartnerID(pPartnerID);
			_client.setUserID(pUserID);
			
			EcritLogDet("Récupération info ced_client OK");
			
			// Identification des abonnements avec habilitation fine active
			EcritLogDet("Récupération habilitations fine ");
			// Fine-grained rights count as active only when both the [CTRL_HABILITATIONS]ACTIF and
			// [CTRL_HABILITATIONS]SOUSCRIPTION parameters equal 1. A missing row for either one
			// makes the flag false.
			_client.setAbonnementHabilitationFineActive(isHabilitationFineActive() && isHabilitationSouscriptionActive());
			EcritLogDet("Fin habilitation fine  Actif :"+_client.isAbonnementHabilitationFineActive());
			// The stored value is the integer from the [EBICS_SRV]PSRPROTO_GEN parameter, or 0
			// when the subscription has no such row.
			_client.setPsrProtoclaireCfg(getPsrProtocolaireCfg());
			EcritLogDet("Mode PSR protoclaire souhaité :"+_client.getPsrProtocolaireCfg());
            
			//Recupération du paramétrage pour la linéarisation des données cryptées
			_client.setB64ModeCfg(getB64LinearizeCfg());
			
			//Recupération du paramétrage indiquant les versions du protocole autorisees pour le client
			_client.setVersionsAutorisees(getProtocoleVersionsCfg());
			
			// ======= Lecture des certificats du client
			_logger.info( "sql: lecture des certificats");
			// Selects only certificate links with no end date, an active link and an active
			// certificate. ChangeCert closes an old link by setting cuc_datefin and clearing
			// cuc_bactif, so a replaced certificate drops out of this result.
			viRequete = "SELECT * FROM ced_certificat ";
			viRequete += "INNER JOIN ced_usr_cert ON (ced_usr_cert.cer_id = ced_certificat.cer_id) ";
			viRequete += "WHERE cus_id =:pUSR_ID ";
			viRequete += "AND ced_usr_cert.cuc_datefin is null ";
			viRequete += "AND ced_usr_cert.cuc_bactif = 1 ";
			viRequete += "AND ced_certificat.CER_BACTIF = 1 ";
			
			NamedParameterStatement selCert = new NamedParameterStatement( _connection, viRequete);
			selCert.setString("pUSR_ID", Integer.toString(_usrID));
			_logger.info( "[SQL > " + selCert.getStatement().toString());
			viRes = selCert.executeQuery();
			_logger.info( "sql: -> " + (viRes!=null?"ok":"FAILED"));
			// Rewinds the cursor so the loop starts at the first row. If two rows carry the same
			// certificate type, the later row overwrites the key and id set by the earlier one.
			viRes.beforeFirst();
			while (viRes.next()) {
				String viString = "";
				viString = viRes.getString("cuc_typecert");
				// Type strings that map to none of the three key kinds tested below are read but
				// ignored.
				Ebics_BaseKey.enumTypeKey viTypeCert = Ebics_BaseKey.enumTypeKey.getInstance(viString);
				
				int viCerID = 0;
				String Hash_Certif = "";
				viCerID = viRes.getInt("cer_id");
				// Hex text is turned into bytes, and signum 1 makes the number non-negative
				// whatever the first byte is. For example, hex "FF" becomes 255 rather than -1.
				// This matches SauverCert, which may store a leading "00" sign byte that is
				// dropped again here.
				BigInteger viModulo = new BigInteger(1, Ebics_UtilityXML.fromHex(viRes.getString("cer_keymodulus")) );
				BigInteger viExponent = new BigInteger(1, Ebics_UtilityXML.fromHex(viRes.getString("cer_keyexponent")) );
				String viCNVersion = viRes.getString("CER_VERSION");
				byte[] viCertif = Ebics_UtilityXML.fromHex(viRes.getString("CER_DATACERT"));
				Hash_Certif = viRes.getString("CER_HASHEBICS");
				// The stored DER bytes are parsed into an X509Certificate so the key object holds
				// both the raw certificate and its parsed form.
				X509Certificate X509User = Ebics_UtilityCertificat.RecupereInfoCert(viCertif);
				
				// Each branch initialises the matching key of the client and remembers its cer_id.
				// SauverCert relies on these ids to update existing rows instead of inserting
				// duplicates.
				if (viTypeCert==Ebics_BaseKey.enumTypeKey.AUTHENTICATION_KEY) {
					_client._authenticationKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDAuthentification = viCerID; 
				} else if (viTypeCert==Ebics_BaseKey.enumTypeKey.ENCRYPTION_KEY) {
					_client._encryptionKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDEncryption = viCerID; 
				} else if (viTypeCert==Ebics_BaseKey.enumTypeKey.SIGNATURE_KEY) {
					_client._signKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDSignature = viCerID; 
				}
			} // fin tant que
			selCert.close();
			
		} catch (SQLException e) {
            // Only the message is logged, and the thrown Ebics_Exception does not carry the
            // SQLException as its cause.
            _logger.error(e.getMessage());
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Erreur lors du chargement d'un client"); // Objet relationnel invalide
		} // fin SQL excpetion

		return _client;
	} // ChargerClient



	

	

	/**
	 * Walks from the user through the user's rights (cuad) to the subscription's rights (cad),
	 * then to the bank's service definitions for this function and bank code, and finally to
	 * ced_service for the direction. Rights match when cuad_action contains the requested action
	 * text. cbfs_code is a comma-separated list, and the four LIKE patterns test for an exact
	 * match, a first item, a last item or a middle item. For example, with cbfs_code
	 * "AAA,BBB,CCC", "BBB" matches only the '%,x,%' pattern. Any % or _ inside the format is
	 * treated as a wildcard.
	 */
	private static final String QUERY_USER_SERVICE_DROIT = 
			"SELECT cbfs.cse_type FROM ced_user cu,"
					+ " ced_usr_abt_droit cuad,"
					+ " ced_abt_droit cad,"
					+ " ced_bnk_flux_srv cbfs,"
					+ " ced_service cs"
					+ " WHERE cu.cus_id = cuad.cus_id"
					+ " AND  cu.cus_id =:pusr_id"
					+ " AND cuad.cab_id = cu.cab_id"
					+ " AND cuad.cuad_action LIKE CONCAT('%',:pad_action, '%')" 
					+ " AND cuad.cfu_code = cad.cfu_code"
					+ " AND cuad.cbn_code = cad.cbn_code"
					+ " AND cuad.cse_type = cad.cse_type"
					+ " AND cuad.cab_id = cad.cab_id"
					+ " AND cbfs.cfu_code = cad.cfu_code"
					+ " AND cbfs.cse_type = cad.cse_type"
					+ " AND cs.cse_type = cbfs.cse_type"
					+ " AND cbfs.cfu_code = :pCodeEbics"
					+ " AND cbfs.cbn_code =:pCbnCode" 
					+ " AND cs.cse_sens = :pSens"
					+ " AND ( "

					+"(cbfs.cbfs_code LIKE :pcse_fileformat)"
					+" OR (cbfs_code LIKE CONCAT(:pcse_fileformat,',%'))" 
					+" OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat))" 
					+" OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat,',%'))" 
					+")"


					;
	/**
	 * This BTF counterpart reads the extended view ced_bnk_flux_srv_ex and requires an exact match
	 * on all seven BTF fields instead of a file-format list. The trailing space lets
	 * RecupereDroitInfo append an optional container condition directly.
	 */
	private static final String QUERY_USER_SERVICE_DROIT_BTF = 
			"SELECT cbfs.cse_type FROM ced_user cu,"
					+ " ced_usr_abt_droit cuad,"
					+ " ced_abt_droit cad,"
					+ " ced_bnk_flux_srv_ex cbfs,"
					+ " ced_service cs"
					+ " WHERE cu.cus_id = cuad.cus_id"
					+ " AND  cu.cus_id =:pusr_id"
					+ " AND cuad.cab_id = cu.cab_id"
					+ " AND cuad.cuad_action LIKE " + "CONCAT('%',:pad_action, '%')" 
					+ " AND cuad.cfu_code = cad.cfu_code"
					+ " AND cuad.cbn_code = cad.cbn_code"
					+ " AND cuad.cse_type = cad.cse_type"
					+ " AND cuad.cab_id = cad.cab_id"
					+ " AND cbfs.cfu_code = cad.cfu_code"
					+ " AND cbfs.cse_type = cad.cse_type"
					+ " AND cs.cse_type = cbfs.cse_type"
					+ " AND cbfs.cfu_code = :pCodeEbics"
					+ " AND cbfs.cbn_code =:pCbnCode" 
					+ " AND cs.cse_sens = :pSens"
					+ " AND cbfs.CBFS_BTFSRVNAME = :pBTFSRVNAME"
					+ " AND cbfs.CBFS_BTFMSGNAME = :pBTFMSGNAME"
					+ " AND cbfs.CBFS_BTFMSGVARIANCE = :pBTFMSGVARIANCE"
					+ " AND cbfs.CBFS_BTFMSGVERSION = :pBTFMSGVERSION"
					+ " AND cbfs.CBFS_BTFMSGFORMAT = :pBTFMSGFORMAT"
					+ " AND cbfs.CBFS_BTFSRVOPTION = :pBTFSRVOPTION"
					+ " AND cbfs.CBFS_BTFSCOPE = :pBTFSCOPE ";

	/**
	 * Recuperation du droit de l'utilisateur pour le service parent de ce fileFormat et utiliser dans la commande
	 * @param Fileformat
	 * @param Sens
	 * @return
	 */
	public boolean RecupereDroitInfo(String Fileformat,String Sens, String ad_action) {
		// Returns true when the user holds the given action on a service whose code list contains
		// the file format in the given direction, and stores that service type in _cse_type. No
		// row, or any exception, gives false; exceptions are logged at FATAL and not rethrown.
		_logger.info("SQL: RecupereDroitInfo() ...");
		try {
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection,QUERY_USER_SERVICE_DROIT );
			selDrt.setInt("pusr_id",_usrID);
			selDrt.setString("pCodeEbics", _config.GetCfu_Code());
			selDrt.setString("pCbnCode", _config.getCbnCode());
			selDrt.setString("pSens", Sens);
			selDrt.setString("pad_action", ad_action);
			selDrt.setString("pcse_fileformat", Fileformat);
			EcritLogDet( "[SQL > " + selDrt.getStatement().toString());

			ResultSet viRes = selDrt.executeQuery();
			_logger.info( "sql: -> " + (viRes!=null?"ok":"FAILED"));

			// Only the first matching row counts, so when several services carry the format,
			// _cse_type comes from whichever one the database returns first.
			final boolean resultat = viRes.first();
			if (resultat) {
				_cse_type = viRes.getString("cse_type");
				EcritLogDet( "Droit ouvert pour le service : " + _cse_type);
			}else  {
                EcritLogErr( "Droit non ouvert pour le service !");
			} // fin si
			selDrt.close();
			return resultat;

		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		}
		return false;
	}
	
	/**
	 * Recuperation du droit de l'utilisateur pour le service parent de ce fileFormat et utiliser dans la commande BTF
	 * @param pOrderParams OrderParams
	 * @param Sens
	 * @param ad_action
	 * @return
	 */
	public boolean RecupereDroitInfo(Ebics_BTFOrderParams pOrderParams,String Sens, String ad_action) {
		_logger.info("SQL: RecupereDroitInfo() ...");
		// The container condition is added only for a non-empty container type, and the same test
		// guards its binding below. The named parameter exists in the SQL exactly when it is
		// bound. A null container type throws inside the try, and the method then returns false.
		String viReq = QUERY_USER_SERVICE_DROIT_BTF;
		try {
			if (pOrderParams.getContainerType().length()>0)
				viReq += "AND cbfs.CBFS_BTFCONTAINER = :pBTFCONTAINER ";
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection,viReq );
			selDrt.setInt("pusr_id",_usrID);
			selDrt.setString("pCodeEbics", _config.GetCfu_Code());
			selDrt.setString("pCbnCode", _config.getCbnCode());
			selDrt.setString("pSens", Sens);
			selDrt.setString("pad_action", ad_action);
			selDrt.setString("pBTFSRVNAME",pOrderParams.getServiceName());
			selDrt.setString("pBTFMSGNAME", pOrderParams.getMsgName());
			selDrt.setString("pBTFMSGVARIANCE", pOrderParams.getMsgNameVariant());
			selDrt.setString("pBTFMSGVERSION", pOrderParams.getMsgNameVersion());
			selDrt.setString("pBTFMSGFORMAT", pOrderParams.getMsgNameFormat());
			selDrt.setString("pBTFSRVOPTION", pOrderParams.getServiceOption());
			selDrt.setString("pBTFSCOPE", pOrderParams.getScope());
			if (pOrderParams.getContainerType().length()>0)
				selDrt.setString("pBTFCONTAINER", pOrderParams.getContainerType());
			EcritLogDet( "[SQL > " + selDrt.getStatement().toString());

			ResultSet viRes = selDrt.executeQuery();
			_logger.info( "sql: -> " + (viRes!=null?"ok":"FAILED"));

			final boolean resultat = viRes.first();
			if (resultat) {
				_cse_type = viRes.getString("cse_type");
				EcritLogDet( "Droit ouvert pour le service : " + _cse_type);
			}else  {
                EcritLogErr( "Droit non ouvert pour le service !");
			}
			selDrt.close();
			return resultat;

		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		}
		return false;
	}

	/**
	 * This uses the same joins as QUERY_USER_SERVICE_DROIT but without the action filter. It
	 * returns both the subscription-level right (cad_action, cad_poids) and the user-level right
	 * (cuad_action, cuad_poids), so the caller can build both sets of flags from one row.
	 */
	private static final String QUERY_USER_ACTION = 
			"SELECT cu.cab_id," + 
					" cad.cse_type," +
					" cad.cad_action," + 
					" cad.cad_signobl," + 
					" cad.cad_poids," +
					" cu.cus_id," +
					" cu.cus_userid," +
					" cuad.cuad_action," + 
					" cuad.cuad_signobl," + 
					" cuad.cuad_poids," + 
					" cbfs.cbfs_code" +
					" FROM ced_user cu , ced_usr_abt_droit cuad , ced_abt_droit cad ,  ced_bnk_flux_srv cbfs , ced_service cs" + 
					" WHERE cu.cus_id = cuad.cus_id" + 
					" AND cu.cus_id =:pusr_id" + 
					" AND cuad.cab_id = cu.cab_id" +
					" AND cuad.cfu_code = cad.cfu_code" + 
					" AND cuad.cbn_code = cad.cbn_code" + 
					" AND cuad.cse_type = cad.cse_type" + 
					" AND cuad.cab_id = cad.cab_id" +
					" AND cbfs.cfu_code = cad.cfu_code" + 
					" AND cbfs.cse_type = cad.cse_type" + 
					" AND cs.cse_type = cbfs.cse_type" +
					" AND cbfs.cfu_code =:pCodeEbics" + 
					" AND cbfs.cbn_code =:pCbnCode" + 
					" AND cs.cse_sens =:pSens" +
					" AND ("
					+								" (cbfs.cbfs_code LIKE " + ":pcse_fileformat)"
					+ " OR (cbfs_code LIKE CONCAT(:pcse_fileformat,',%'))" 
					+ " OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat))" 
					+ " OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat,',%'))" 
					+ ")" 
					;
	
	/**
	 * Finds subscription rights for the partner and the configured bank code whose action contains
	 * ESIGN and whose service code list contains the file format. The file format uses the same
	 * four comma-list patterns as the other rights queries.
	 */
	private static final String QUERY_FILE_FORMAT_INFO = 
			"SELECT cad.* FROM ced_abt_droit AS cad"+ 
					" LEFT JOIN ced_abonnement AS cabo ON cad.cfu_code=cabo.cab_contrat"+
					" LEFT JOIN ced_bnk_flux_srv AS cbfs ON cad.cbn_code=cbfs.cbn_code"+
					" WHERE cad.cfu_code=:pPARTNER_ID"+ 
					" AND cad.cbn_code =:pCbnCode"+ 
					" AND cbfs.cfu_code = cad.cfu_code"+ 
					" AND cad.cab_id=cabo.cab_id"+ 
					" AND cad.cse_type=cbfs.cse_type"+
					" AND cad.cad_action LIKE '%ESIGN%'" +
					" AND ("+
					" (cbfs.cbfs_code LIKE CONCAT(:pcse_fileformat))"+
					" OR (cbfs_code LIKE CONCAT(:pcse_fileformat,',%'))"+ 
					" OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat))"+
					" OR (cbfs_code LIKE CONCAT('%,',:pcse_fileformat,',%'))"+
					" )";

	/**
	 * FOR UPDATE locks the subscription row until the transaction opened in getNextOrderID
	 * commits. Two concurrent callers on the same subscription therefore read and increment the
	 * counter one after the other.
	 */
	private static final String QUERY_ABO_ORDER_ID =
	    "SELECT CAB_ORDERID FROM CED_ABONNEMENT cab WHERE cab.cab_id = :pCAB_ID FOR UPDATE";
	
	/**
	 * Counts this user's messages with the same order id and order type whose first request falls
	 * within the last N days, where N is bound as text. For example, "30" limits the check to the
	 * previous 30 days.
	 */
	private static final String QUERY_UNIQUE_ORDER_ID = 
			"SELECT COUNT(cebm_orderid) FROM ced_ebics_message cem "+ 
					"WHERE cem.cus_id =:pUSR_ID "+
					"AND cem.cebm_orderid =:pOrderID "+
					"AND cem.cebm_ordertype =:pOrderType "+
					"AND cem.cebm_datefirstrequest > DATE_SUB(now(),INTERVAL :pInfoBaseInterval DAY) ";

	/**
	 * This is the subscription-level right for one service type, limited to bank services of the
	 * 'EBICS' function. isSignObl reads only the first row.
	 */
	private static final String REQUEST_ABO_DROIT =
	    "SELECT abo.*, cbfs.cbfs_code FROM ced_abt_droit abo LEFT JOIN ced_bnk_flux_srv cbfs ON cbfs.cse_type=abo.cse_type WHERE abo.cab_id=:pCAB_ID AND cbfs.cfu_code='EBICS' AND abo.cse_type=:pCSE_TYPE";
	
	/**
	 * The parameter key is written as a literal in the SQL, so only the subscription id is bound.
	 */
	private static final String REQUEST_ABO_PARAM_HABILITATION =
	    "SELECT cap.* FROM ced_abonnement_params cap " +
	    " WHERE cap.cab_id=:pCAB_ID AND CBT_KEY = '[CTRL_HABILITATIONS]ACTIF'";

	private static final String REQUEST_ABO_PARAM_HABILITATION_SOUSCRIPTION =
	    "SELECT cap.* FROM ced_abonnement_params cap " +
	    " WHERE cap.cab_id=:pCAB_ID " + 
	    " AND CBT_KEY = '[CTRL_HABILITATIONS]SOUSCRIPTION'";


	
	/**
	 * Builds an Ebics_ClientAction from the first row matching the BTF order parameters and
	 * direction. The abo* flags come from the subscription's action text and the user flags from
	 * the user's action text. The weight comes from cuad_poids, and nbSign is taken from cad_poids
	 * only when the config supports TS, otherwise it is 0. Returns null when nothing matches or on
	 * any exception.
	 */
	public Ebics_ClientAction RecupereDroitInfo(Ebics_BTFOrderParams pOrderParams,String Sens) {

		try {
			// The static query is copied into a local, so appending the container clause never
			// changes the shared constant.
			String viReq = QUERY_USER_ACTION_BTF;
			if (pOrderParams.getContainerType().length()>0)
				viReq = viReq + "AND cbfs.CBFS_BTFCONTAINER = :pBTFCONTAINER ";
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection, viReq);
			selDrt.setInt("pusr_id", _usrID);
			selDrt.setString("pCodeEbics", _config.GetCfu_Code());
			selDrt.setString("pCbnCode", _config.getCbnCode());
			selDrt.setString("pSens", Sens);
			selDrt.setString("pBTFSRVNAME",pOrderParams.getServiceName());
			selDrt.setString("pBTFMSGNAME", pOrderParams.getMsgName());
			selDrt.setString("pBTFMSGVARIANCE", pOrderParams.getMsgNameVariant());
			selDrt.setString("pBTFMSGVERSION", pOrderParams.getMsgNameVersion());
			selDrt.setString("pBTFMSGFORMAT", pOrderParams.getMsgNameFormat());
			selDrt.setString("pBTFSRVOPTION", pOrderParams.getServiceOption());
			selDrt.setString("pBTFSCOPE", pOrderParams.getScope());
			if (pOrderParams.getContainerType().length()>0)
				selDrt.setString("pBTFCONTAINER", pOrderParams.getContainerType());
			
			EcritLogDet( "[SQL > " + selDrt.getStatement().toString());

			final ResultSet viRes = selDrt.executeQuery();
			EcritLogDet( "sql: -> " + (viRes!=null?"ok":"(null)"));

			final boolean resultat = viRes.first();
			if (resultat) {
				final Ebics_ClientAction userAct = new Ebics_ClientAction();
				_cse_type = viRes.getString("cse_type");
				String action = viRes.getString("cad_action");
				// Flags are set by substring tests on the action text. For example,
				// "EMISSION,ESIGN" sets aboEmi and aboWebSign and leaves aboEbicsSign false,
				// because "EBXSIGN" does not contain "ESIGN".
				userAct.aboEmi = (action.indexOf("EMISSION")>=0);
				userAct.aboWebSign = (action.indexOf("ESIGN")>=0);
				userAct.aboEbicsSign = (action.indexOf("EBXSIGN")>=0);
				userAct.aboCtrlDrt = (action.indexOf("CTRLDRT")>=0);
				userAct.aboSignDeleg = (action.indexOf("SIGNDELEG")>=0);
				userAct.weight=viRes.getInt("cuad_poids");
				userAct.nbSign=0;
				// The same variable is reused, and from here on it holds the user-level action,
				// which drives emission, webSign and ebicsSign.
				action = viRes.getString("cuad_action");
				userAct.emission = (action.indexOf("EMISSION")>=0);
				userAct.webSign = (action.indexOf("ESIGN")>=0);
				userAct.ebicsSign = (action.indexOf("EBXSIGN")>=0);
				// fileCode receives the service type. This BTF overload does not fill fileFormat,
				// unlike the file-format overload below.
				userAct.fileCode = viRes.getString("cse_type");
				userAct.signObl=false;
				userAct.weight=viRes.getInt("cuad_poids");
				userAct.nbSign=0;
				// With TS off, nbSign stays 0. With TS on, it carries the subscription-level
				// weight cad_poids, next to the user's own weight cuad_poids.
				if(_config.TS_supported) {
					userAct.nbSign=viRes.getInt("cad_poids");
				}
				return userAct;
			}
			EcritLogDet( "Droit NON ouvert pour ce service ");

		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		}
		return null;
	}
	
	/**
	 * Recherche des droits de l'utilisateur sur le fileformat donné
	 * @param Fileformat
	 * @param Sens
	 * @return
	 */
	public Ebics_ClientAction RecupereDroitInfo(String Fileformat,String Sens) {

		// This is the file-format counterpart of the BTF overload above. It applies the same flag
		// and weight mapping and also records the requested format in userAct.fileFormat. It
		// returns null when nothing matches or on any exception, and stores the matched service
		// type in _cse_type.
		try {
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection,QUERY_USER_ACTION);
			selDrt.setString("pcse_fileformat", Fileformat);
			selDrt.setInt("pusr_id", _usrID);
			selDrt.setString("pCodeEbics", _config.GetCfu_Code());
			selDrt.setString("pCbnCode", _config.getCbnCode());
			selDrt.setString("pSens", Sens);
			
			EcritLogInf( "sql: Lecture des droits suivant le file format "+Fileformat );
			EcritLogDet( "[SQL > " + selDrt.getStatement().toString());
			ResultSet viRes = selDrt.executeQuery();
			EcritLogDet( "sql: -> " + (viRes!=null?"ok":"(null)"));

			final boolean resultat = viRes.first();
			if (resultat) {
				final Ebics_ClientAction userAct = new Ebics_ClientAction();
				_cse_type = viRes.getString("cse_type");
				String action = viRes.getString("cad_action");
				userAct.aboEmi = (action.indexOf("EMISSION")>=0);
				userAct.aboWebSign = (action.indexOf("ESIGN")>=0);
				userAct.aboEbicsSign = (action.indexOf("EBXSIGN")>=0);
				userAct.aboCtrlDrt = (action.indexOf("CTRLDRT")>=0);
				userAct.aboSignDeleg = (action.indexOf("SIGNDELEG")>=0);
				userAct.weight=viRes.getInt("cuad_poids");		//rajout des poids utilisateur
				userAct.nbSign=0;
				action = viRes.getString("cuad_action");
				userAct.emission = (action.indexOf("EMISSION")>=0);
				userAct.webSign = (action.indexOf("ESIGN")>=0);
				userAct.ebicsSign = (action.indexOf("EBXSIGN")>=0);
				userAct.fileCode = viRes.getString("cse_type");
				userAct.fileFormat = Fileformat;
				userAct.signObl=false;
				userAct.weight=viRes.getInt("cuad_poids");
				userAct.nbSign=0;
				if(_config.TS_supported) {
					userAct.nbSign=viRes.getInt("cad_poids");
				}
				return userAct;
			}
			EcritLogDet( "Droit NON ouvert pour ce service ");

		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		}
		return null;
	}
			
	/**
	 * Same columns as QUERY_USER_ACTION, but matched on the seven BTF fields of
	 * ced_bnk_flux_srv_ex. It is a static field used only at call time, so declaring it after the
	 * methods that read it causes no initialisation problem.
	 */
	private static String QUERY_USER_ACTION_BTF =
			"SELECT cu.cab_id," + 
					" cad.cse_type," +
					" cad.cad_action," + 
					" cad.cad_signobl," + 
					" cad.cad_poids," +
					" cu.cus_id," +
					" cu.cus_userid," +
					" cuad.cuad_action," + 
					" cuad.cuad_signobl," + 
					" cuad.cuad_poids," + 
					" cbfs.cbfs_code" +
					" FROM ced_user cu , ced_usr_abt_droit cuad , ced_abt_droit cad ,  ced_bnk_flux_srv_ex cbfs , ced_service cs" + 
					" WHERE cu.cus_id = cuad.cus_id" + 
					" AND cu.cus_id =:pusr_id" + 
					" AND cuad.cab_id = cu.cab_id" +
					" AND cuad.cfu_code = cad.cfu_code" + 
					" AND cuad.cbn_code = cad.cbn_code" + 
					" AND cuad.cse_type = cad.cse_type" + 
					" AND cuad.cab_id = cad.cab_id" +
					" AND cbfs.cfu_code = cad.cfu_code" + 
					" AND cbfs.cse_type = cad.cse_type" + 
					" AND cs.cse_type = cbfs.cse_type" +
					" AND cbfs.cfu_code =:pCodeEbics" + 
					" AND cbfs.cbn_code =:pCbnCode" + 
					" AND cs.cse_sens =:pSens" +
					" AND cbfs.CBFS_BTFSRVNAME = :pBTFSRVNAME" +
					" AND cbfs.CBFS_BTFMSGNAME = :pBTFMSGNAME" + 
					" AND cbfs.CBFS_BTFMSGVARIANCE = :pBTFMSGVARIANCE" +
					" AND cbfs.CBFS_BTFMSGVERSION = :pBTFMSGVERSION" +
					" AND cbfs.CBFS_BTFMSGFORMAT = :pBTFMSGFORMAT" +
					" AND cbfs.CBFS_BTFSRVOPTION = :pBTFSRVOPTION" +
					" AND cbfs.CBFS_BTFSCOPE = :pBTFSCOPE "; 

	/**                                                                         
	 * On recupere les info suivant le file format
	 * @param FileFormat
	 * @param PartnerID
	 * @return
	 */
    public int RecupereFileInfo(String FileFormat, String PartnerID) {
        // Returns cad_signobl of the first ESIGN subscription right whose services carry the file
        // format, widened from short to int. It returns -1 both when nothing matches and when an
        // SQLException occurs, so callers cannot tell the two apart.
        EcritLogInf( "On recupere les info suivant le file format" );
        try {
            NamedParameterStatement selMsg = new NamedParameterStatement( _connection,QUERY_FILE_FORMAT_INFO );
            selMsg.setString("pcse_fileformat",FileFormat );
            selMsg.setString("pPARTNER_ID",PartnerID);
            selMsg.setString("pCbnCode", _config.getCbnCode());
            EcritLogDet( "[SQL > " + selMsg.getStatement().toString());
            ResultSet result = selMsg.executeQuery();
            EcritLogDet( "sql: -> " + (result!=null?"ok":"(null)"));
            if(!result.first()) return -1;
            else return result.getShort("cad_signobl");
        } catch (final SQLException e) {
            _logger.log(Level.FATAL, e);
            return -1;
        }
    }

	/**
	 * Recuperation du prochain Order Id VERROUILLAGE DE L'ENREGISTREMENT en base
	 * @return nouvel ID
	 * @throws SQLException 
	 */
	public String getNextOrderID() throws SQLException {
		// "A001" is the fallback value, used when the subscription has no current order id. Note
		// that _client.getPartnerID() in the log line needs a loaded client, otherwise it throws
		// NullPointerException.
		String viNextOrderID = "A001";
		EcritLogDet("sql: Détermination d'un nouvel OrderID pour l'abonnement : " + _client.getPartnerID() + ", CAB_ID=" + getCAB_ID());
		Statement viquery = _connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		// The transaction is opened with a plain statement so that the SELECT ... FOR UPDATE below
		// holds its row lock until the COMMIT in the finally block.
		viquery.executeUpdate("START TRANSACTION"); // demarrage de transaction
		try{
			final NamedParameterStatement selMsg = new NamedParameterStatement( _connection,QUERY_ABO_ORDER_ID);
			selMsg.setInt("pCAB_ID", getCAB_ID());
			final ResultSet viRes = selMsg.executeQuery();
			if (viRes.first()) {
				// OrderID courant dans la base
				final String value = viRes.getString("CAB_ORDERID");
				EcritLogDet( "OrderID courant : " + value);
				// A null or empty stored value restarts the sequence at "A001". Otherwise
				// Ebics_OrderID parses the stored id and its counter is incremented to produce the
				// next one.
				if ((value!=null) && !value.isEmpty()) {
					final Ebics_OrderID orderID = new Ebics_OrderID( value);
					orderID.IncrementeCompteur(); // On incremente le compteur ORDERID pour obtenir un nouvel orderid
					viNextOrderID = orderID.getOrderID(); // recuperation du nouvel orderid
				} else
					viNextOrderID = "A001"; // premiere commande
			} // fin si
			selMsg.close();
	
			// Mise a jour du nouvel ID
			final NamedParameterStatement UptID = new NamedParameterStatement( _connection,"UPDATE CED_ABONNEMENT SET CAB_ORDERID = :pORDERID WHERE CAB_ID = :pCAB_ID");
			UptID.setInt("pCAB_ID", getCAB_ID());
			UptID.setString("pORDERID", viNextOrderID);
			UptID.executeUpdate();
			UptID.close();
		} finally {
			// COMMIT runs even when a step above throws, which releases the row lock. Any
			// exception still propagates to the caller after the commit.
			viquery.executeUpdate("COMMIT");
		} // fin try
		return viNextOrderID;
	} // getNextOrderID

	/**
	 * On verifie que l orderID est unique
	 * @param orderID
	 * @param OrderType
	 * @param InfoBaseInterval
	 * @return
	 */
	public boolean IsUniqueOrderID(String orderID, String OrderType, String InfoBaseInterval) {
		// Returns true only when no message of this user with the same order id and type exists
		// within the interval. An exception returns false, which reads as "not unique".
		EcritLogInf( "Verfication que l orderID est unique" );
		
		try {
			EcritLogDet( "sql: Recherche si message type " + OrderType + ", n°" + orderID + " en cours de traitement");
			NamedParameterStatement selMsg = new NamedParameterStatement( _connection,QUERY_UNIQUE_ORDER_ID );
			selMsg.setInt("pUSR_ID", _usrID);
			selMsg.setString("pOrderID", orderID);
			selMsg.setString("pOrderType", OrderType);
			selMsg.setString("pInfoBaseInterval", InfoBaseInterval);
			
			EcritLogDet( "[SQL > " + selMsg.getStatement().toString());
			ResultSet viRes = selMsg.executeQuery();
			EcritLogDet( "sql: -> " + (viRes!=null?"ok":"(null)"));

			boolean resultat = viRes.first();
			if (resultat) {
				// The count is read through its expression label, and the order id is unique only
				// when the count text is exactly "0".
				final String value = viRes.getString("count(cebm_orderid)");
				EcritLogDet( "Nombre de msgOrderID: " + value);
				if (value.equalsIgnoreCase("0"))
					resultat = true;
				else
					resultat = false;
			} // fin si
			// This line only logs the result of moving the cursor back to the first row; it does
			// not affect the returned value.
			_logger.log(Level.INFO, viRes.first());
			selMsg.close();
			return resultat;
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
			return false;
		} // fin try
	} // IsUniqueOrderID

	/**
	 * On récupère l'état des certificats
	 * @return
	 */
	public boolean RecupereEtatInfo() {
		// Returns true only when exactly three of the user's open, active certificate links are
		// marked OK. A count of 2 or of 4 both give false, and any exception also gives false.
		EcritLogInf( "On récupère l'état des certificats" );
		
		try {
			EcritLogDet( "sql: Recherche des certificats utilisateur");
			String viRequete = "SELECT COUNT(cuc_etatebics) FROM ced_certificat ";
			viRequete +=  "INNER JOIN ced_usr_cert ON (ced_usr_cert.cer_id = ced_certificat.cer_id) ";
			viRequete += "WHERE cus_id =:pUSR_ID ";
			viRequete += "AND ced_usr_cert.cuc_datefin IS NULL ";
			viRequete += "AND ced_usr_cert.cuc_etatebics = 'OK' ";
			viRequete += "AND ced_usr_cert.cuc_bactif = 1 ";
			viRequete += "AND ced_certificat.CER_BACTIF = 1 ";

			NamedParameterStatement selCert = new NamedParameterStatement( _connection,viRequete);
			selCert.setInt("pUSR_ID", _usrID);
			EcritLogDet( "[SQL > " + selCert.getStatement().toString());
			final ResultSet viRes = selCert.executeQuery();
			EcritLogDet( "-> " + viRes);

			boolean resultat = viRes.first();
			if (resultat) {
				final String value = viRes.getString("count(cuc_etatebics)");
				EcritLogDet( "Nombre de certificat(s) valide(s): " + value);
				// Les trois certificats AUT, CRY, SIG doivent etre valides
				if (value.equalsIgnoreCase("3"))
					resultat = true;
				else
					resultat = false;
			} // fin si
			_logger.log(Level.INFO, "récupéré Etat: " + resultat);
			selCert.close();
			return resultat;
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
			return false;
		} // fin try
	} // RecupereEtatInfo
	
	
	
	/**
	 * Compte le nombre de certificat de signature personnel de l'utilisateur
	 * @param pActif =true => certificat validé EBICS uniquement 
	 * @return nombre de certificat de signature
	 */
	public int CountSignCertificatPerso(boolean pActif) {
		// Counts the user's active SIGN certificate links whose certificate issuer (cer_certac)
		// equals the label of a certificate authority enabled for the EBICS function. The label is
		// the authority's CN, or its O when CN is empty, or its OU when both are empty. For
		// example, an empty CN and an O of "X" gives "X". Unlike CountCertificat, this query does
		// not filter on cuc_datefin.
		int viNbCert=0;
		try {
			EcritLogDet( "sql: Comptage des certificats personnels de l'utilisateur");
			
			String viRequete = "SELECT COUNT(CER.CER_ID) NbCert FROM CED_CERTIFICAT CER ";
			viRequete +=  "INNER JOIN CED_USR_CERT CUC ON (CUC.CER_ID = CER.CER_ID AND CUC.CUS_ID =:pUSR_ID AND CUC.CUC_TYPECERT = 'SIGN' AND CUC.CUC_BACTIF = 1) ";
			viRequete += "INNER JOIN ( ";
			viRequete += "\tSELECT IF(LENGTH(CAC_CN) > 0, CAC_CN,IF(LENGTH(CAC_O) > 0 ,CAC_O,CAC_OU)) AS AC ";
			viRequete += "\tFROM  ced_autorite_certif CAC ";
			viRequete += " \tINNER JOIN CED_AUT_FLUX CAF ON (CAC.CAC_ID = CAF.CAC_ID AND CAF.CFU_CODE = 'EBICS' AND CAF.CAF_ETAT = 1) ";
			viRequete += "\t) AS TABLE_AC ON (TABLE_AC.AC = CER.CER_CERTAC) ";
			// The WHERE clause is added only for pActif and comes after all joins, so the base
			// count is not restricted by EBICS state. Returns 0 on any exception.
			if (pActif) 
				viRequete += " WHERE CUC.CUC_ETATEBICS = 'OK'";

			NamedParameterStatement selCert = new NamedParameterStatement( _connection,viRequete);
			selCert.setInt("pUSR_ID", _usrID);
			EcritLogDet( "[SQL > " + selCert.getStatement().toString());
			final ResultSet viRes = selCert.executeQuery();
			EcritLogDet( "-> " + viRes);
			
			boolean resultat = viRes.first();
			if (resultat) {
				viNbCert = viRes.getInt("NbCert");
			} // fin si
			selCert.close();
			return viNbCert;
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
			return 0;
		} // fin try
	} // CountSignCertificatPerso
	
	/**
	 * Compte le nombre de certificat de l'utilisateur
	 * @param pActif =true => certificat validé EBICS uniquement 
	 * @return nombre de certificat aut, sign, crypt
	 */
	public int CountCertificat(boolean pActif) {
		// Counts the user's open, active certificate links of every type. When pActif is true,
		// only links already marked OK are counted. Returns 0 on any exception.
		int viNbCert=0;
		try {
			EcritLogDet( "sql: Comptage des certificats utilisateur");
			String viRequete = "SELECT COUNT(cuc_etatebics) NbCert FROM ced_certificat ";
			viRequete +=  "INNER JOIN ced_usr_cert ON (ced_usr_cert.cer_id = ced_certificat.cer_id) ";
			viRequete += "WHERE cus_id =:pUSR_ID ";
			viRequete += "AND ced_usr_cert.cuc_datefin IS NULL ";
			viRequete += "AND ced_usr_cert.cuc_bactif = 1 ";
			viRequete += "AND ced_certificat.CER_BACTIF = 1 ";
			if (pActif) 
				viRequete += "AND ced_usr_cert.cuc_etatebics = 'OK' ";

			NamedParameterStatement selCert = new NamedParameterStatement( _connection,viRequete);
			selCert.setInt("pUSR_ID", _usrID);
			EcritLogDet( "[SQL > " + selCert.getStatement().toString());
			final ResultSet viRes = selCert.executeQuery();
			EcritLogDet( "-> " + viRes);
			
			boolean resultat = viRes.first();
			if (resultat) {
				viNbCert = viRes.getInt("NbCert");
			} // fin si
			selCert.close();
			return viNbCert;
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
			return 0;
		} // fin try
	} // CountCertificat

	/**
	 * Recuperation des services pour le HAA
	 * @param pEbicsVersion version du protocole ebics
	 * @return 
	 */
	public String RecupereHAAInfo(Ebics_Version pEbicsVersion) {
		// Builds the XML body listing the services for the loaded subscription. It takes each
		// distinct service row of the extended view that the subscription has a right on and that
		// is linked through ced_releve to a ticket of this subscription in state 2. The result is
		// a concatenation of Service elements, or "" when none qualify.
		String SrvList="";
		String viSrvCourant="";
		try	{
			EcritLogDet( "Extraction des services ouverts via la vue ced_bnk_flux_srv_ex");
			String viRequete =
					"SELECT DISTINCT ced_bnk_flux_srv_ex.*"+
							" FROM ced_bnk_flux_srv_ex"+
							" INNER JOIN ced_abt_droit"+
							" ON (ced_abt_droit.CFU_CODE = ced_bnk_flux_srv_ex.cfu_code"+
							" and ced_abt_droit.cse_type = ced_bnk_flux_srv_ex.cse_type"+
							" and ced_abt_droit.cbn_code = ced_bnk_flux_srv_ex.cbn_code)"+ // Droit de l'abonné
							" INNER JOIN ced_releve"+
							" ON (ced_releve.cbn_code = ced_abt_droit.cbn_code"+
							" and ced_releve.cse_type = ced_abt_droit.cse_type)"+
							" INNER JOIN ced_ticket"+
							" ON (ced_ticket.cab_id = ced_abt_droit.cab_id"+
							" and ced_ticket.cre_id = ced_releve.cre_id"+
							" and ced_ticket.CTI_ETAT = 2)"+
							" WHERE ced_abt_droit.cfu_code = 'EBICS'"+
							" AND   ced_abt_droit.cab_id = :pCAB_ID"
							;
			
			NamedParameterStatement selSrv = new NamedParameterStatement( _connection,viRequete);
			selSrv.setInt("pCAB_ID", _cabID);
			EcritLogDet( "[SQL > " + selSrv.getStatement().toString());
            final ResultSet viRes = selSrv.executeQuery();
			EcritLogDet( "Exécution de la requete OK");

			// first() detects an empty result, and beforeFirst() rewinds so the loop does not skip
			// that first row.
			boolean resultat = viRes.first();
			if ( resultat ) {
				viRes.beforeFirst();
				while (viRes.next()) {
					viSrvCourant="";
					// A row missing either the service name or the message name is logged and left
					// out of the list. A NULL in any of the tested columns throws inside the loop,
					// and the method then returns the services built before that row.
					if ( viRes.getString("cbfs_btfsrvname").isEmpty() ||
						 viRes.getString("cbfs_btfmsgname").isEmpty() ) {
						//Service incomplet
						EcritLogErr("Le service "+viRes.getString("CSE_TYPE")+" est exclu des droits de l'abonné car le paramètrage n'est pas complet en base");
						continue; // On passe au service suivant
					};
					viSrvCourant = viSrvCourant+"<Service>";
					viSrvCourant = viSrvCourant+"<ServiceName>"+viRes.getString("cbfs_btfsrvname")+"</ServiceName>";
					// Scope
					if( viRes.getString("cbfs_btfscope").length()>0 )
						viSrvCourant = viSrvCourant+"<Scope>"+viRes.getString("cbfs_btfscope")+"</Scope>";
					// ServiceOption
					if ( viRes.getString("CBFS_BTFSRVOPTION").length()>0 )
						viSrvCourant = viSrvCourant+"<ServiceOption>"+viRes.getString("CBFS_BTFSRVOPTION")+"</ServiceOption>"; 
					// Container
					if ( viRes.getString("CBFS_BTFCONTAINER").length()>0 ) {
						// Optional elements are written only when their column is non-empty, and
						// the container type is upper-cased.
						viSrvCourant = viSrvCourant+"<Container containerType=\""+
						viRes.getString("CBFS_BTFCONTAINER").toUpperCase()+"\">"+
						"</Container>";
					}
					// MsgName et attributs
					viSrvCourant = viSrvCourant+"<MsgName";
					// Attributes are appended with a trailing space. For example, message "M",
					// version "1" and format "xml" give <MsgName version="1"  format="XML"
					// >M</MsgName>.
					if ( !viRes.getString("CBFS_BTFMSGVARIANCE").isEmpty() )
						viSrvCourant = viSrvCourant + " variant=\"" + viRes.getString("CBFS_BTFMSGVARIANCE")+"\" ";
					if ( !viRes.getString("CBFS_BTFMSGVERSION").isEmpty() )
						viSrvCourant = viSrvCourant + " version=\"" + viRes.getString("CBFS_BTFMSGVERSION")+"\" ";
					if ( !viRes.getString("CBFS_BTFMSGFORMAT").isEmpty() )
						viSrvCourant = viSrvCourant + " format=\""  +viRes.getString("CBFS_BTFMSGFORMAT").toUpperCase()+"\" ";
					viSrvCourant = viSrvCourant + ">" + viRes.getString("cbfs_btfmsgname");
					viSrvCourant = 	viSrvCourant+"</MsgName>"+
							"</Service>";
					SrvList=SrvList+viSrvCourant; // Ajout à la liste HAA Sortie
				} // fintantque service HAA
			}  // Il y a des service sur cet abonné (HAA)
			else
				EcritLogDet("Aucun service ouvert pour la banque selon la vue 'ced_bnk_flux_srv_ex'");
		} catch (final Exception e)	{
			_logger.log(Level.FATAL, e);
		}
		return SrvList;
	} // RecupereHAAInfo()
	
	/**
	 * on recupere les infos sur l'abonnement
	 * @param pEbicsVersion version du protocole ebics
	 * @return les infos en XML
	 */
	public String RecupereHTDInfo( Ebics_Version pEbicsVersion) {
		// Concatenates the partner XML for the loaded subscription with the user XML for the
		// loaded user. If either call throws, the error is logged and the text built so far is
		// returned.
		EcritLogInf( "On récupère les informations sur l'abonnement et le user" );
		String viXmlResultat = "";
		final Ebics_PartnerInfo xmlPartnerInfo = new Ebics_PartnerInfo(_config);
		final Ebics_UserInfo xmlUserInfo = new Ebics_UserInfo(_config);
		
		try	{
			// PartnerInfo
			viXmlResultat += xmlPartnerInfo.getXmlForPartner(getCAB_ID());
			// UserInfo
			viXmlResultat += xmlUserInfo.getXmlForUser(getUSR_ID());
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		} // fin try
		return viXmlResultat;
	} // RecupereHTDInfo
	
	/**
	 * on recupere les infos sur l'abonnement
	 * @param pEbicsVersion version du protocole ebics
	 * @return les infos en XML
	 */
	public String RecupereHKDInfo(Ebics_Version pEbicsVersion) {
		// Same output as RecupereHTDInfo, except that the user XML is repeated for every active
		// user of the subscription, in the order returned by getIdUsersAbonnement.
		EcritLogInf( "On récupère les informations sur l'abonnement et le user" );
		String viXmlResultat="";
		final Ebics_PartnerInfo xmlPartnerInfo = new Ebics_PartnerInfo(_config);
		final Ebics_UserInfo xmlUserInfo = new Ebics_UserInfo(_config);
		
		try	{
			int UserID;

			// PartnerInfo
			viXmlResultat += xmlPartnerInfo.getXmlForPartner(getCAB_ID());
			// UserInfo for each users
			for (Integer integer : getIdUsersAbonnement()) {
				UserID = integer;
				viXmlResultat = viXmlResultat+xmlUserInfo.getXmlForUser(UserID);
			}
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		} // try - catch
		return(viXmlResultat);
	} // RecupereHKDInfo

	/**
	 * Permet de récupérer la clef de transaction  
	 * @return la clef de transaction de la transaction viTransactionID
	 * @param viTransactionID
	 */
	public String RecupereInfo(String viTransactionID) {
		// Returns the transaction key of the last row matching the transaction id. When no row
		// matches, reading from the cursor throws, and the method returns null. It returns null on
		// any error as well.
		EcritLogInf( "On récupère des valeurs" );
		try {
			final String viRequete = "SELECT cebm_transactionkey FROM ced_ebics_message WHERE cebm_transactionid =:ptra_transactionid";
			NamedParameterStatement selMsg = new NamedParameterStatement( _connection,viRequete );
			selMsg.setString("ptra_transactionid", viTransactionID);
			EcritLogDet( "[SQL > " + selMsg.getStatement().toString());
			final ResultSet viqueryresult = selMsg.executeQuery();
			viqueryresult.last();
			final String viTransactionKey = viqueryresult.getString("cebm_transactionkey");
			return viTransactionKey;
			
		} catch (final Exception e) {
			_logger.log(Level.FATAL, e);
		} return null;
	} // RecupereInfo

	
	
	
	
	
	
	
	
	
	
	/**
	 * Sauver l'état du client
	 * @return
	 */
	public boolean Sauver() {
		// Writes the client's current state name into cus_etatebics for the loaded user. The
		// number of updated rows is only logged.
		_logger.info("sql: Sauver l etat du client");
		int viRes = 0;
		try {
			String viRequete = "UPDATE ced_user SET";
			viRequete += " cus_etatebics =:pUSR_ETAT";
			viRequete += " WHERE cus_id =:pUSR_ID";

			NamedParameterStatement updUsr = new NamedParameterStatement( _connection,viRequete);
			updUsr.setString("pUSR_ETAT", _client.getEtatName());
			updUsr.setInt("pUSR_ID", _usrID);

			_logger.info( "[SQL > " + updUsr.getStatement().toString());
			viRes = updUsr.executeUpdate();
			_logger.info( "sql: -> " + (viRes>0 ? "ok" : "Failed"));

		} catch (final SQLException e) {
			_logger.log(Level.FATAL, e);
		}
		return true;
	} // Sauver

	/**
	 * Bloquer le client
	 * @return
	 */
	public boolean Bloquer() {
		// Writes the CLIENT_LOCKED state value for the loaded user. It returns false only when the
		// update throws, and an update that matches no row still returns true.
		int viRes = 0;
		_logger.info("sql: \"Lock\" client");
		try {
			String viRequete = "UPDATE ced_user SET";
			viRequete += " cus_etatebics =:pUSR_ETAT";
			viRequete += " WHERE cus_id =:pUSR_ID";

			NamedParameterStatement updUsr = new NamedParameterStatement( _connection,viRequete);
			updUsr.setString("pUSR_ETAT", Ebics_Client.enumEtatClient.CLIENT_LOCKED.getValue());
			updUsr.setInt("pUSR_ID", _usrID);

			_logger.info( "[SQL > " + updUsr.getStatement().toString());
			viRes = updUsr.executeUpdate();
			_logger.info( "sql: -> " + (viRes>0 ? "ok" : "Failed"));

		} catch (final SQLException e) {
			_logger.log(Level.FATAL, e);
			return false;
		}
		return true;
	} // fin Bloquer

	/**
	 * Sauver un certificat
	 * @param pTypeKey de certificat
	 * @param certValid à mettre à OK ou à NULL ?
	 * @return
	 */
	public boolean SauverCert( Ebics_BaseKey.enumTypeKey pTypeKey, boolean certValid ) {
		// Persists one of the client's three keys. When the cached cer_id for that type is 0, a
		// new ced_certificat row is inserted, followed by a ced_usr_cert link. Otherwise the
		// existing certificate row is updated and its link is left unchanged. If a certificate is
		// present, issuer, subject, serial, dates, DER hex, hash and PEM are stored as well;
		// otherwise only modulus, exponent and version. Only SQLException is caught, so other
		// exceptions propagate.
		EcritLogInf( "Sauver un certificat" );
		try {
			// Recuperation de la cle
			BigInteger viModulo = null;
			BigInteger viExponent = null;
			String Cn_Version="";
			String Hash_Certif="";
			byte[] certificat = null;
			X509Certificate X509User = null;
			boolean viInsert = false;
			boolean viCert = false;
			int viID = 0;
			// A type that matches none of the three branches leaves the modulus null, and the hex
			// conversion below then throws NullPointerException.
			if ( pTypeKey == enumTypeKey.AUTHENTICATION_KEY ) {
				viModulo = _client._authenticationKey.getModulo();
				viExponent = _client._authenticationKey.getExponent();
				certificat = _client._authenticationKey.getCertificat();
				Cn_Version = _client._authenticationKey.getVersion();
				Hash_Certif = _client._authenticationKey.GetHashCertificat();
				X509User =_client._authenticationKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				if ( _cerIDAuthentification == 0 )
					viInsert = true;
				else 
					viID = _cerIDAuthentification;
			} else if ( pTypeKey == enumTypeKey.ENCRYPTION_KEY ) {
				viModulo = _client._encryptionKey.getModulo();
				viExponent = _client._encryptionKey.getExponent();
				certificat = _client._encryptionKey.getCertificat();
				Cn_Version = _client._encryptionKey.getVersion();
				Hash_Certif = _client._encryptionKey.GetHashCertificat();
				X509User =_client._encryptionKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				if ( _cerIDEncryption == 0 )
					viInsert = true;
				else
					viID = _cerIDEncryption;
			} else if ( pTypeKey == enumTypeKey.SIGNATURE_KEY ) {
				viModulo = _client._signKey.getModulo();
				viExponent = _client._signKey.getExponent();
				certificat = _client._signKey.getCertificat();
				Cn_Version = _client._signKey.getVersion();
				Hash_Certif = _client._signKey.GetHashCertificat();
				X509User =_client._signKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				if ( _cerIDSignature == 0 )
					viInsert = true;
				else 
					viID = _cerIDSignature;
			}
			String viRequete = "";
			if ( viInsert ) {
				/* Ajout du certificat dans la table certificat */
				if(viCert) {
					viRequete = "INSERT INTO ced_certificat (cer_hashebics,";
					viRequete +=" cer_certac,";
					viRequete +=" cer_certcn,";
					viRequete +=" cer_certou,";
					viRequete +=" cer_certemail,";
					viRequete +=" cer_certserial,";
					viRequete +=" cer_datedeb,";
					viRequete +="cer_datefin,";
					viRequete +="cer_keymodulus,";
					viRequete +=" cer_keyexponent,";
					viRequete +=" cer_datacert,";
					viRequete +=" cer_version,";
					viRequete +=" cer_bactif,";
					viRequete +=" cer_exportpem,";
					viRequete +=" cer_etat)";
					viRequete +=" VALUES (:pcer_hash,";
					viRequete +=" :pcer_certac,";
					viRequete +=" :pcer_certcn,";
					viRequete +=" :pcer_certou,";
					viRequete +=" :pcer_certemail,";
					viRequete +=" :pcer_certserial,";
					viRequete +=" :pcer_datedeb,";
					viRequete +=" :pcer_datefin,";
					viRequete +=" :pcer_keymodulus,";
					viRequete +=" :pcer_keyexponent,";
					viRequete +=" :pcer_datacert,";
					viRequete +=" :pcer_version,";
					viRequete +=" '1' ,";
					viRequete +=":pcer_exportpem,";
					viRequete +=" 1)";
				}
				else {
					viRequete = "INSERT INTO ced_certificat (cer_keymodulus,";
					viRequete +=" cer_keyexponent ,";
					viRequete +=" cer_version,";
					viRequete +="cer_etat";
					viRequete +=" ) VALUES (:pcer_keymodulus,";
					viRequete +=" :pcer_keyexponent ,";
					viRequete +="  :pcer_version,";
					viRequete +=" 1 )";
				}
				NamedParameterStatement insertCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
				// toByteArray may add a leading sign byte. For example, 255 becomes bytes 00 FF
				// and is stored as "00FF", and ChargerClient reads it back with signum 1 as 255.
				insertCert.setString("pcer_keymodulus", Ebics_UtilityXML.toHex(viModulo.toByteArray()));
				insertCert.setString("pcer_keyexponent", Ebics_UtilityXML.toHex(viExponent.toByteArray()));
				insertCert.setString("pcer_version", Cn_Version);
				if(viCert) {
					logger.info( "Recherche info certificat");
					logger.info( "  AC    : \""+Ebics_UtilityCertificat.infoX509AC(X509User)+"\"" );
					logger.info( "  CN    : \""+Ebics_UtilityCertificat.infoX509CN(X509User)+"\"" );
					logger.info( "  OU    : \""+Ebics_UtilityCertificat.infoX509OU(X509User)+"\"" );
					logger.info( "  Email : \""+Ebics_UtilityCertificat.infoX509Email(X509User)+"\"" );
					logger.info( "  Serial: \""+X509User.getSerialNumber().toString()+"\"" );
					// Single quotes are escaped with a backslash before binding, so "a'b" is
					// stored as "a\'b". The e-mail and serial number are bound unchanged.
					insertCert.setString("pcer_certac", Ebics_UtilityCertificat.infoX509AC(X509User).replaceAll("'","\\\\'"));
					insertCert.setString("pcer_certcn", Ebics_UtilityCertificat.infoX509CN(X509User).replaceAll("'","\\\\'"));
					insertCert.setString("pcer_certou", Ebics_UtilityCertificat.infoX509OU(X509User).replaceAll("'","\\\\'"));
					insertCert.setString("pcer_certemail",Ebics_UtilityCertificat.infoX509Email(X509User));
					insertCert.setString("pcer_certserial",X509User.getSerialNumber().toString());
					insertCert.setString("pcer_datedeb",Ebics_Date.DateTransformPMF(X509User.getNotBefore()));
					insertCert.setString("pcer_datefin",Ebics_Date.DateTransformPMF(X509User.getNotAfter()));
					insertCert.setString("pcer_datacert",Ebics_UtilityXML.toHex(certificat));
					insertCert.setString("pcer_hash", Hash_Certif);
					// If PEM encoding fails, the error is logged and an empty string is stored, so
					// the certificate row is still written.
					try { insertCert.setString("pcer_exportpem",Ebics_UtilityCertificat.PEMFormat(X509User)); }
					catch (IOException e) { _logger.log(Level.ERROR,e); insertCert.setString("pcer_exportpem",""); }
					catch (CertificateEncodingException e) { _logger.log(Level.ERROR,e); insertCert.setString("pcer_exportpem",""); }
				}
				EcritLogDet( "[SQL > " + insertCert.getStatement().toString());
				int rtn=insertCert.executeUpdate();
				logger.info( "sql: -> " + rtn);
				// The generated cer_id is read back. If the driver returns no key, viID stays 0
				// and the link row below refers to id 0.
				ResultSet viResult = insertCert.getStatement().getGeneratedKeys();
				if (viResult.first())
					viID=viResult.getInt(1);
			} else {
				/* MAJ du certificat dans la table certificat */
				if (viCert) {
					viRequete = "UPDATE ced_certificat SET"+
							" cer_certac = :pcer_certac,"+
							" cer_certcn = :pcer_certcn,"+
							" cer_certou = :pcer_certou,"+
							" cer_certemail = :pcer_certemail,"+
							" cer_certserial = :pcer_certserial,"+
							" cer_datedeb = :pcer_datedeb,"+
							" cer_datefin = :pcer_datefin,"+
							" cer_keymodulus = :pcer_keymodulus,"+
							" cer_keyexponent = :pcer_keyexponent,"+
							" cer_datacert = :pcer_datacert,"+
							" cer_version = :pcer_version,"+
							" cer_hashebics = :pcer_hash,"+
							" cer_exportpem = :pcer_exportpem"+
							" WHERE cer_id = :pcer_id";
				}
				else {
				    viRequete = "UPDATE ced_certificat SET"+
							" cer_keymodulus = :pcer_keymodulus,"+
							" cer_keyexponent = :pcer_keyexponent,"+
							" cer_version = :pcer_version"+
							" WHERE cer_id = :pcer_id";
				}
				NamedParameterStatement UpdateCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
				// The cached id of the existing row selects which certificate is overwritten.
				UpdateCert.setInt("pcer_id", viID);
				UpdateCert.setString("pcer_keymodulus", Ebics_UtilityXML.toHex(viModulo.toByteArray()));
				UpdateCert.setString("pcer_keyexponent", Ebics_UtilityXML.toHex(viExponent.toByteArray()));
				UpdateCert.setString("pcer_version", Cn_Version);
				if (viCert) {
					UpdateCert.setString("pcer_certac",Ebics_UtilityCertificat.infoX509AC(X509User).replaceAll("'","\\\\'"));
					UpdateCert.setString("pcer_certcn",Ebics_UtilityCertificat.infoX509CN(X509User).replaceAll("'","\\\\'"));
					UpdateCert.setString("pcer_certou",Ebics_UtilityCertificat.infoX509OU(X509User).replaceAll("'","\\\\'"));
					UpdateCert.setString("pcer_certemail",Ebics_UtilityCertificat.infoX509Email(X509User));
					UpdateCert.setString("pcer_certserial",X509User.getSerialNumber().toString());
					UpdateCert.setString("pcer_datacert",Ebics_UtilityXML.toHex(certificat));
					UpdateCert.setString("pcer_hash", Hash_Certif);
					UpdateCert.setString("pcer_datedeb",Ebics_Date.DateTransformPMF(X509User.getNotBefore()));
					UpdateCert.setString("pcer_datefin",Ebics_Date.DateTransformPMF(X509User.getNotAfter()));
					try { UpdateCert.setString("pcer_exportpem",Ebics_UtilityCertificat.PEMFormat(X509User)); }
					catch (IOException e) { _logger.log(Level.ERROR,e); UpdateCert.setString("pcer_exportpem",""); }
					catch (CertificateEncodingException e) { _logger.log(Level.ERROR,e); UpdateCert.setString("pcer_exportpem",""); }
				} // fin si
				EcritLogDet( "[SQL > " + UpdateCert.getStatement().toString());
				int rtn = UpdateCert.executeUpdate();
				logger.info("sql: -> " + rtn);
			} // fin si
			
			// The new id is cached before the link is inserted, so later SauverCert calls update
			// this row. On the update path, no new link is created.
			if ( viInsert ) {
				// Memorisation du nouvel ID certificat
				if ( pTypeKey == enumTypeKey.AUTHENTICATION_KEY )
					_cerIDAuthentification = viID;
				if ( pTypeKey == enumTypeKey.ENCRYPTION_KEY )
					_cerIDEncryption = viID;
				if ( pTypeKey == enumTypeKey.SIGNATURE_KEY )
					_cerIDSignature = viID;
				
				/* Ajout d'une ligne dans ced_usr_cert */
				viRequete = "INSERT INTO ced_usr_cert (cer_id, cus_id, cuc_typecert, cuc_bactif, cuc_etatebics)";
				viRequete +=" VALUES (:pcer_id, :pusr_id, :pcuc_typecert , '1', :pEtatEbics)" ;

				NamedParameterStatement insertUsrCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
				insertUsrCert.setInt("pcer_id", viID);
				insertUsrCert.setInt("pusr_id", _usrID);
				insertUsrCert.setString("pcuc_typecert",pTypeKey.getValue());
				// When certValid is false, the state column receives the four-character text
				// "NULL", not an SQL NULL, so comparisons with 'OK' still fail.
				insertUsrCert.setString("pEtatEbics",certValid?"OK":"NULL");
				EcritLogDet( "[SQL > " + insertUsrCert.getStatement().toString());
				int rtn = insertUsrCert.executeUpdate();
				EcritLogInf( "sql: -> " + rtn); 
			} // fin si
			
		} catch (final SQLException e) {
			_logger.log(Level.FATAL, e);
			return false;
		} // fin try
		return true;
	} // SauverCert

	/**
	 * Changement du ou des certificat
	 * @param pTypeKey enum du certificat à changer
	 * @return
	 */
	public boolean ChangeCert(enumTypeKey pTypeKey) {
		// Replaces one certificate type. It first closes the user's current link for that type,
		// then inserts a new certificate row and a new link already marked OK, and finally caches
		// the new cer_id. These steps run without a transaction, so a failure after the first
		// update leaves the old link closed. Returns false on SQLException.
		EcritLogInf( "Changement du ou des certificat" );
		try {
			// Recuperation de la cle
			BigInteger viModulo = null;
			BigInteger viExponent = null;
			String Cn_Version="";
			String Hash_Certif="";
			X509Certificate X509User = null;
			byte[] certificat = null;
			boolean viCert = false;
			int viID=0;
			int viCertIDOld = 0;
			if ( pTypeKey == enumTypeKey.AUTHENTICATION_KEY ) {
				viModulo = _client._authenticationKey.getModulo();
				viExponent = _client._authenticationKey.getExponent();
				certificat = _client._authenticationKey.getCertificat();
				Cn_Version = _client._authenticationKey.getVersion();
				Hash_Certif = _client._authenticationKey.GetHashCertificat();
				X509User =_client._authenticationKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				viCertIDOld=_cerIDAuthentification;
			} else if ( pTypeKey == enumTypeKey.ENCRYPTION_KEY ) {
				viModulo = _client._encryptionKey.getModulo();
				viExponent = _client._encryptionKey.getExponent();
				certificat = _client._encryptionKey.getCertificat();
				Cn_Version = _client._encryptionKey.getVersion();
				Hash_Certif = _client._encryptionKey.GetHashCertificat();
				X509User =_client._encryptionKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				viCertIDOld=_cerIDEncryption;
			} else if ( pTypeKey == enumTypeKey.SIGNATURE_KEY ) {
				viModulo = _client._signKey.getModulo();
				viExponent = _client._signKey.getExponent();
				certificat = _client._signKey.getCertificat();
				Cn_Version = _client._signKey.getVersion();
				Hash_Certif = _client._signKey.GetHashCertificat();
				X509User =_client._signKey.getX509Certificate();
				if ( certificat != null ) viCert = true;
				viCertIDOld=_cerIDSignature;
			} // fin si		
			String viRequete = "";
			String qry = "";

			/* On passe à 0 bactif ancien certificat dans cuc */
			EcritLogInf("MAJ user cert ");
			// The old link is ended with a timestamp and deactivated, so queries filtering on
			// cuc_datefin IS NULL or cuc_bactif = 1 stop returning it. Only a link in state OK is
			// closed, and a cached old id of 0 matches nothing.
			qry="update ced_usr_cert set cuc_datefin = :pDateTime , cuc_bactif = 0 ";			
			qry+=" where cer_id = :pcer_id and cus_id = :pusr_id and cuc_etatebics = 'OK'";
			
			NamedParameterStatement updUsrCert = new NamedParameterStatement( _connection,qry);
			updUsrCert.setInt("pcer_id", viCertIDOld);
			updUsrCert.setInt("pusr_id", _usrID);
			updUsrCert.setString("pDateTime", Ebics_Date.DateGMTBase());
			
			
			EcritLogDet( "[SQL > " + updUsrCert.getStatement().toString());
			updUsrCert.executeUpdate();
			EcritLogInf("MAJ user cert OK");

			/* Ajout du certificat dans la table certificat */
			if(viCert) {
				// Unlike SauverCert, this insert has no cer_certou column.
				viRequete = "INSERT INTO ced_certificat (cer_certcn,"+
						" cer_certemail,"+
						" cer_certserial,"+
						" cer_certac,"+
						" cer_datedeb,"+
						" cer_datefin,"+
						" cer_keymodulus,"+
						" cer_keyexponent ,"+
						" cer_datacert ,"+
						" cer_version,"+
						"cer_bactif,"+
						" cer_hashebics,"+
						" cer_exportpem,"+
						"cer_etat"+
						") VALUES (:pcer_certcn,"+
						" :pcer_certemail,"+
						" :pcer_certserial,"+
						" :pcer_certac,"+
						" :pcer_datedeb,"+
						" :pcer_datefin,"+
						" :pcer_keymodulus,"+
						" :pcer_keyexponent,"+
						" :pcer_datacert,"+
						" :pcer_version,"+
						" '1',"+
						" :pcer_hash,"+
						" :pcer_exportpem,"+
						"'1'"+
						")";	
			}
			else {
				viRequete = "INSERT INTO ced_certificat (cer_keymodulus,"+
						" cer_keyexponent,"+
						" cer_version,"+
						"cer_etat"+
						")VALUES(:pcer_keymodulus,"+
						" :pcer_keyexponent,"+
						"  :pcer_version,"+
						" '1'"+
						")";
			}
			NamedParameterStatement insertCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
			insertCert.setString("pcer_keymodulus", Ebics_UtilityXML.toHex(viModulo.toByteArray()));
			insertCert.setString("pcer_keyexponent", Ebics_UtilityXML.toHex(viExponent.toByteArray()));
			insertCert.setString("pcer_version", Cn_Version);
			if(viCert) {
				insertCert.setString("pcer_certac",Ebics_UtilityCertificat.infoX509AC(X509User).replaceAll("'","\\\\'"));
				insertCert.setString("pcer_certcn",Ebics_UtilityCertificat.infoX509CN(X509User).replaceAll("'","\\\\'"));
				insertCert.setString("pcer_certemail",Ebics_UtilityCertificat.infoX509Email(X509User));
				insertCert.setString("pcer_certserial",X509User.getSerialNumber().toString());
				insertCert.setString("pcer_datedeb",Ebics_Date.DateTransformPMF(X509User.getNotBefore()));
				insertCert.setString("pcer_datefin",Ebics_Date.DateTransformPMF(X509User.getNotAfter()));
				insertCert.setString("pcer_datacert",Ebics_UtilityXML.toHex(certificat));
				insertCert.setString("pcer_hash", Hash_Certif);
				try { insertCert.setString("pcer_exportpem",Ebics_UtilityCertificat.PEMFormat(X509User)); }
				catch (IOException e) { _logger.log(Level.ERROR,e); insertCert.setString("pcer_exportpem",""); }
				catch (CertificateEncodingException e) { _logger.log(Level.ERROR,e); insertCert.setString("pcer_exportpem",""); }
			} // fin si
			insertCert.executeUpdate();
			// The generated key becomes the new cached id for the type. If no key is returned, the
			// id stays 0 and the link below points at 0.
			ResultSet viResult = insertCert.getStatement().getGeneratedKeys();
			if (viResult.first())
				viID=viResult.getInt(1);
			// Memorisation du nouvel ID certificat
			if ( pTypeKey == enumTypeKey.AUTHENTICATION_KEY )
				_cerIDAuthentification = viID;
			if ( pTypeKey == enumTypeKey.ENCRYPTION_KEY )
				_cerIDEncryption = viID;
			if ( pTypeKey == enumTypeKey.SIGNATURE_KEY )
				_cerIDSignature = viID;
			/* Ajout d'une ligne dans ced_usr_cert */
			viRequete = "INSERT INTO ced_usr_cert (cer_id,"+
					" cus_id,"+
					" cuc_typecert,"+
					"cuc_etatebics,"+
					"cuc_bactif"+
					") VALUES (:pcer_id,"+
					" :pusr_id,"+
					" :pcuc_typecert,"+
					" 'OK' ,'1'"+
					")";
			NamedParameterStatement insertUsrCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
			
			insertUsrCert.setInt("pcer_id",viID);
			insertUsrCert.setInt("pusr_id",_usrID);
			insertUsrCert.setString("pcuc_typecert",pTypeKey.getValue());
			
			EcritLogDet( "[SQL > " + insertUsrCert.getStatement().toString());
			insertUsrCert.executeUpdate();
		} catch (final SQLException e) {
			_logger.log(Level.FATAL, e);
			return false;
		} // fin try
		return true;
	} // ChangeCert


	
	/**
	 * Recheche le client associé à la transaction envoyée
	 * @param viTransactionID
	 * @return
	 * @throws Ebics_Exception
	 */
	public Ebics_Client ChargerClient( String viTransactionID) throws Ebics_Exception {
		// Loads the client that owns an existing transaction. It reads cus_id and cse_type from
		// the message, then the active user and subscription for the configured function and bank
		// code, the parameters, the sign obligation for that service and the open certificates.
		// Returns null when either lookup finds nothing, and wraps SQLException in
		// EBICS_INTERNAL_ERROR.
		EcritLogInf( "sql: Recherche du client associé à la transaction:" + viTransactionID);
		ResultSet viRes = null;
		try {
			String viRequete = "SELECT cus_id, cse_type FROM ced_ebics_message WHERE cebm_transactionid=:ptra_transactionid";
			NamedParameterStatement selMsg = new NamedParameterStatement( _connection,viRequete );
			selMsg.setString("ptra_transactionid", viTransactionID);
			EcritLogInf( "[SQL > " + selMsg.getStatement().toString());
			viRes = selMsg.executeQuery();
			EcritLogDet( "sql: -> " + (viRes==null?"(null)":"ok"));
			if (!viRes.first()) {
				EcritLogErr( "Aucun client trouvé");
				_client = null;
				return _client;
			}
			// _usrID is overwritten here, before the user lookup, and it keeps this value even if
			// the next query returns no row.
			_usrID = viRes.getInt("cus_id");
			String cse_type = viRes.getString("cse_type");
			_client = new Ebics_Client();
			viRequete = "SELECT cus_userid,cab_contrat,cab.cab_id,cus.cus_id,cus_email, cus_etatebics,cus_etat FROM ced_user cus,ced_abonnement cab" +
					" WHERE cus_id=:pusrID" +
					" AND cus.cab_id=cab.cab_id" +
					" AND cab.cab_etat > 0" +
					" AND cab.cab_bactif = '1'" +
					" AND cus.cus_bactif = '1'" +
					" AND cab.cfu_code =:pCodeEbics" +
					" AND cab.cbn_code =:pCbnCode";
			NamedParameterStatement selUsr = new NamedParameterStatement( _connection,viRequete);
			selUsr.setInt("pusrID",_usrID);
			selUsr.setString("pCodeEbics", _config.GetCfu_Code());
			selUsr.setString("pCbnCode", _config.getCbnCode());
			
			EcritLogInf( "[SQL > " + selUsr.getStatement().toString());
			viRes = selUsr.executeQuery();
			EcritLogDet( "sql: -> " + (viRes==null?"(null)":"ok"));
			
			if (!viRes.first()) {
				EcritLogErr( "Aucun client trouvé");
				_client = null;
				return _client;
			} // Fin Si
			String usr_userid = viRes.getString("cus_userid");
			String cab_partnerid = viRes.getString("cab_contrat");
			// The client's name is set to the EBICS user id, not to cus_nom. The demo flag filled
			// by the partner-based overload is not set here.
			_client.setNom(usr_userid);
			_client.setEmail(viRes.getString("cus_email"));
			_client.setPartnerID(cab_partnerid);
			_client.setUserID(usr_userid);
			_client.setEtatEbics(viRes.getString("cus_etatebics"));
			_client.setUserEtat(viRes.getInt("cus_etat"));
			// _cabID must be set before the parameter lookups below, which all filter on it.
			_cabID = viRes.getInt("cab.cab_id");
            				
			_usrID = viRes.getInt("cus.cus_id");
			
			//======= Recuperation des informations concernant l'abonnement
			EcritLogDet( "Recuperation info ced_client OK");
			
			// Identification des abonnements avec habilitation fine active + souscription
			EcritLogDet("Recuperation habilitation fine ");
			_client.setAbonnementHabilitationFineActive(isHabilitationFineActive() && isHabilitationSouscriptionActive());
			EcritLogDet("Fin habilitation fine  Actif :"+_client.isAbonnementHabilitationFineActive());
			_client.setVersionsAutorisees(getProtocoleVersionsCfg());
			_client.setPsrProtoclaireCfg(getPsrProtocolaireCfg());
			EcritLogDet("Mode PSR protoclaire souhaité :"+_client.getPsrProtocolaireCfg());
			// Recupération du paramétrage pour la linéarisation des données cryptées
			_client.setB64ModeCfg(getB64LinearizeCfg());
			
			//==== Recuperation des droits concernant l'utilisateur
			viRequete = "SELECT cuad.cuad_signobl "
			  +"FROM ced_usr_abt_droit cuad "
			  +"WHERE cuad.cab_id =:pcab_id "
			  +"AND cuad.cus_id =:pusrID "
			  +"AND cuad.cse_type =:pcse_type "
			  +"AND cuad.cfu_code =:pCodeEbics "
			  +"AND cuad.cbn_code =:pCbnCode ";
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection,viRequete);
			selDrt.setInt("pusrID", _usrID);
			selDrt.setInt("pcab_id", _cabID);
			selDrt.setString("pcse_type", cse_type);
			selDrt.setString("pCodeEbics", _config.GetCfu_Code());
			selDrt.setString("pCbnCode", _config.getCbnCode());
			
			EcritLogInf("[SQL > " + selDrt.getStatement().toString());
			viRes = selDrt.executeQuery();
			EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
			
			// Takes the user's cuad_signobl for the service of the transaction. With no matching
			// user right, the obligation is 0.
			if (viRes.first())
				_client.setSignObl(viRes.getInt("cuad_signobl"));
			else {
				// Pas de droits particuliers identifiés, signature non obligatoire 
				_client.setSignObl(0);
			} // fin si
			
			EcritLogDet( "Récupération infos concernant la signature");
			
			//------------ Ebics Certificat de l'utilisateur ------------------			
			EcritLogDet( "Récupération de la table ced_certificat");
			// Open links with an active certificate are selected. Unlike the partner-based load,
			// this query does not filter on cuc_bactif.
			String viSql="SELECT * FROM ced_certificat ";
			viSql += "INNER JOIN ced_usr_cert ON (ced_usr_cert.cer_id = ced_certificat.cer_id) ";
			viSql += "WHERE cus_id =:pUSR_ID ";
			viSql += "AND ced_usr_cert.cuc_datefin IS NULL ";
			viSql += "AND ced_certificat.CER_BACTIF = 1";
			
			NamedParameterStatement selCrt = new NamedParameterStatement( _connection,viSql);
			selCrt.setInt("pUSR_ID", _usrID);
			EcritLogInf( "[SQL > " + selCrt.getStatement().toString());
			viRes = selCrt.executeQuery();
			EcritLogDet( "sql: -> " + (viRes==null?"(null)":"ok"));
			
			viRes.beforeFirst();
			while (viRes.next()) {
				String viString = "";
				viString = viRes.getString("cuc_typecert");
				Ebics_BaseKey.enumTypeKey viTypeCert = Ebics_BaseKey.enumTypeKey.getInstance(viString);
				
				int viCerID = 0;
				String Hash_Certif = "";
				viCerID = viRes.getInt("cer_id");
				BigInteger viModulo = new BigInteger(1, Ebics_UtilityXML.fromHex(viRes.getString("cer_keymodulus")) );
				BigInteger viExponent = new BigInteger(1, Ebics_UtilityXML.fromHex(viRes.getString("cer_keyexponent")) );
				String viCNVersion = viRes.getString("CER_VERSION");
				byte[] viCertif = Ebics_UtilityXML.fromHex(viRes.getString("CER_DATACERT"));
				Hash_Certif = viRes.getString("CER_HASHEBICS");
				X509Certificate X509User = Ebics_UtilityCertificat.RecupereInfoCert(viCertif);
				
				if (viTypeCert==enumTypeKey.AUTHENTICATION_KEY) {
					_client._authenticationKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDAuthentification = viCerID; 
				} else if (viTypeCert==enumTypeKey.ENCRYPTION_KEY) {
					_client._encryptionKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDEncryption = viCerID; 
				} else if (viTypeCert==enumTypeKey.SIGNATURE_KEY) {
					_client._signKey.Init(viModulo, viExponent, viCertif, viCNVersion, Hash_Certif, X509User);
					_cerIDSignature = viCerID; 
				}
			}; // fin tant que
			
			EcritLogDet( "Recuperation info ced_certificat OK");
			
		} catch (final SQLException e) {
			EcritLogErr(e);
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR,"Erreur lors du chargement d'un client"); // Objet relationnel invalide
		} // try
		return _client;
	} // ChargerClient
	
	
	
	/**
	 * Active un certificat
	 * @param pTypeKey de certificat à activer
	 * @throws Ebics_Exception 
	 */
	public void valideCert(enumTypeKey pTypeKey) throws Ebics_Exception {
		// Marks as OK the user's open, active link of the given type. If no link matches, nothing
		// changes and no error is raised. An SQLException becomes EBICS_INTERNAL_ERROR.
		try {
			String viRequete = "update ced_usr_cert set cuc_etatebics = 'OK'";
			viRequete += " where cuc_typecert = :pcuc_typecert";
			viRequete += " and cus_id = :pusr_id";
			viRequete += " and cuc_bactif = 1";		
			viRequete += " and cuc_datefin is NULL";
			NamedParameterStatement UpdateUsrCert = new NamedParameterStatement( _connection,viRequete, Statement.RETURN_GENERATED_KEYS);
			
			UpdateUsrCert.setInt("pusr_id",_usrID);
			UpdateUsrCert.setString("pcuc_typecert", pTypeKey.getValue());
			
			UpdateUsrCert.executeUpdate();
		} catch (final SQLException e) {
			EcritLogErr(e);
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR, "Erreur lors de l'activation d'un certificat");
		} // fin try
	} // valideCert
	
	/**
	 * Retourne les certificats partiels pour le client
	 * @param pTypeKey Type de certificat
	 * @return le certificat ou sinon null
	 * @throws Ebics_Exception
	 */
	public HashMap<String, String> getPreCert(enumTypeKey pTypeKey) throws Ebics_Exception {
	    // Returns the pre-certificate values the bank wants checked, keyed by field name. The keys
	    // come from the comma-separated bank parameter [EBICS_SRV]CERT_CHAMPS, trimmed and
	    // case-sensitive. Each value is filled from the user's pre-certificate row for the given
	    // type when that column is non-empty, and stays "" otherwise. For example, "HASH, CN" with
	    // only a CN stored gives {HASH="", CN=<stored CN>}.
	    HashMap<String, String> fields = null;
	    EcritLogInf( "sql: Recherche du précertificat: " + pTypeKey);
	    ResultSet viRes = null;
	    fields= new HashMap<>();
	    //
	    // Champs de controle lors de la restriction du certificat
	    //
	    String viRequete = "SELECT * FROM ced_bnk_params ";
	    viRequete += "WHERE cbp_key='[EBICS_SRV]CERT_CHAMPS' ";
	    viRequete += "AND cbn_code=:pCbnCode";
	    try {
	        NamedParameterStatement selParams = new NamedParameterStatement( _connection,viRequete);
	        selParams.setString("pCbnCode", _config.getCbnCode());
	        
	        EcritLogInf( "[SQL > " + selParams.getStatement().toString());
	        viRes = selParams.executeQuery();
	        EcritLogDet( "sql: -> " + (viRes==null?"(null)":"ok"));
	        
	        // Only the first parameter row is used. A NULL value throws NullPointerException,
	        // which is not caught here.
	        if (viRes.next()) {
	            String value = viRes.getString("CBP_VAL");
	            if (value.length() > 0) {
	                String[] viChmpCtrl = value.split(",");
	                for (int i=0; i<viChmpCtrl.length; i++) {
	                    viChmpCtrl[i] = viChmpCtrl[i].trim();
	                    fields.put(viChmpCtrl[i], "");
	                } // fin pour
	            }
	        }
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    }
	    //
	    //Recherche du précertificat correspondant à l'utilisateur
	    //
	    viRequete = "SELECT * FROM ced_ebics_precert cebp ";
	    viRequete += "INNER JOIN ced_user cus ON cebp.cebp_userid = cus.cus_userid ";
	    viRequete += "INNER JOIN ced_abonnement abo ON cebp.cebp_partnerid = abo.cab_contrat ";
	    viRequete += "AND cus.cab_id = abo.cab_id ";
	    viRequete += "WHERE cus.cus_id=:pCUS_ID ";
	    viRequete += "AND cebp.cebp_typecert=:pTYPE_CERT";
	    try {
	        NamedParameterStatement selCert = new NamedParameterStatement( _connection,viRequete);
	        selCert.setInt("pCUS_ID", _usrID);
	        selCert.setString("pTYPE_CERT",pTypeKey.getValue());
	        EcritLogInf( "[SQL > " + selCert.getStatement().toString());
	        viRes = selCert.executeQuery();
	        EcritLogDet( "sql: -> " + (viRes==null?"(null)":"ok"));
	        if (viRes.next()) {
	            String value = viRes.getString("CEBP_HASH");
	            // A column is copied only if the configured list names that field, so
	            // pre-certificate data the bank did not ask for is never returned.
	            if ((value != null) && (value.length()>0) && (fields.containsKey("HASH"))) fields.put("HASH", value);
	            value = viRes.getString("CEBP_AC");
	            if ((value != null) && (value.length()>0) && (fields.containsKey("AC"))) fields.put("AC", value);
	            value = viRes.getString("CEBP_CN");
	            if ((value != null) && (value.length()>0) && (fields.containsKey("CN"))) fields.put("CN", value);
	            value = viRes.getString("CEBP_OU");
	            if ((value != null) && (value.length()>0) && (fields.containsKey("OU"))) fields.put("OU", value);
	            value = viRes.getString("CEBP_EMAIL");
	            if ((value != null) && (value.length()>0) && (fields.containsKey("EMAIL"))) fields.put("EMAIL", value);
	            value = viRes.getString("CEBP_SERIAL");
	            if ((value != null) && (value.length()>0) && (fields.containsKey("SERIAL"))) fields.put("SERIAL", value);
	            // The result is null when no pre-certificate exists for the user and type, and
	            // also when the bank configured no fields, even if a pre-certificate exists.
	            if (fields.size() <= 0) 
	                fields = null;
	        } else 
	            fields = null;
	        selCert.close();
	        return fields;
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    }
	} // getPreCert
	
	/**
	 * Determine si la signature est demandée pour le service cse_type
	 * @return true si activie ou false si non
	 * @param viCseType service à contrôler
	 * @throws Ebics_Exception
	 */
	public boolean isSignObl(String viCseType) throws Ebics_Exception {
		// Looks up the loaded subscription's right for the service type and returns true only when
		// CAD_SIGNOBL equals 1. No right returns false, and SQLException becomes
		// EBICS_INTERNAL_ERROR.
		try {
			EcritLogInf("sql: Signature demandée pour: " + viCseType);
			
			ResultSet viRes = null;
			NamedParameterStatement selDrt = new NamedParameterStatement( _connection,REQUEST_ABO_DROIT);
			selDrt.setInt("pCAB_ID", _cabID);
			selDrt.setString("pCSE_TYPE",viCseType);
			EcritLogInf("[SQL > " + selDrt.getStatement().toString());
			viRes = selDrt.executeQuery();
			EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));

			if (!viRes.next())
			    return false;
			else {
			    int value = viRes.getInt("CAD_SIGNOBL");
			    return (value == 1);
			}

		} catch (final SQLException e) {
			EcritLogErr(e);
			throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
		} // try
	} // isSignObl
	
	/**
	 * Permet de déterminer si l'abonnement est soumis à la gestion fine des habilitations
	 * @return
	 * @throws Ebics_Exception
	 */
	public boolean isHabilitationFineActive() throws Ebics_Exception {
	    // Reads [CTRL_HABILITATIONS]ACTIF for the loaded subscription. It returns true only when
	    // the value is 1, and false when the row is missing or the id is negative.
	    try {
	        EcritLogInf("sql: Demande si l habilitation signature fine est active pour l abonnement Id: " + _cabID);
	        if (_cabID < 0)
	            return false;
	        ResultSet viRes = null;
	        NamedParameterStatement selHabi = new NamedParameterStatement( _connection,REQUEST_ABO_PARAM_HABILITATION);
	        selHabi.setInt("pCAB_ID", _cabID);
	        EcritLogInf("[SQL > " + selHabi.getStatement().toString());
	        viRes = selHabi.executeQuery();
	        EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
	        
	        if (viRes.next()) {
	            int value = viRes.getInt("CBT_VAL");
	            return (value == 1);
	        }
	        selHabi.close();
	        return false;
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    } // try
	} // isHabilitationFineActive
	
	/**
	 * Permet de déterminer si l'abonnement est soumis au controle de la souscription
	 * @return
	 * @throws Ebics_Exception
	 */
	public boolean isHabilitationSouscriptionActive() throws Ebics_Exception {
	    // Same pattern as isHabilitationFineActive, but reads the [CTRL_HABILITATIONS]SOUSCRIPTION
	    // parameter.
	    try {
	        EcritLogInf("sql: Demande si la souscription aux habilitations fines est active pour l abonnement Id: " + _cabID);
	        if (_cabID < 0)
	            return false;
	        ResultSet viRes = null;
	        NamedParameterStatement selHabi = new NamedParameterStatement( _connection,REQUEST_ABO_PARAM_HABILITATION_SOUSCRIPTION);
	        selHabi.setInt("pCAB_ID", _cabID);
	        EcritLogInf("[SQL > " + selHabi.getStatement().toString());
	        viRes = selHabi.executeQuery();
	        EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
	        
	        if (viRes.next()) {
	            int value = viRes.getInt("CBT_VAL");
	            return (value == 1);
	        }
	        selHabi.close();
	        return false;
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    } // try
	} // isHabilitationSouscriptionActive
	
  /**
   * Configuration de génération des PSR protocolaire
   * @return valeur du paramètre de l'abonnement, 0 si absent
   * @throws Ebics_Exception
   */
	public int getPsrProtocolaireCfg() throws Ebics_Exception {
	    // Returns the integer value of [EBICS_SRV]PSRPROTO_GEN for the loaded subscription. It
	    // returns 0 when the row is missing or the id is negative, and SQLException becomes
	    // EBICS_INTERNAL_ERROR.
	    try {
	        EcritLogInf("sql: Configuration de génération des PSR protoclaire pour l abonnement Id: " + _cabID);
	        if (_cabID < 0)
	            return 0;
	        
	        ResultSet viRes = null;
	        String viRequete = "SELECT cap.* "
	            +"FROM ced_abonnement_params cap "
	            +" WHERE cap.cab_id=:pCAB_ID "
	            +" AND CBT_KEY = '[EBICS_SRV]PSRPROTO_GEN'"
	        ;
	        NamedParameterStatement selPrs= new NamedParameterStatement(_connection, viRequete);
	        
	        selPrs.setInt("pCAB_ID", _cabID);
	        EcritLogInf("[SQL > " + selPrs.getStatement().toString());
	        viRes = selPrs.executeQuery();
	        EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
	        
	        if (viRes.next()) 
	            return viRes.getInt(CBT_VAL);
	        else
	            return 0;
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    }
	}
    
    /**
     * Configuration de la linéaristaion des B64
     * @return true si activé
     * @throws Ebics_Exception
     */
    public boolean getB64LinearizeCfg() throws Ebics_Exception {
        // Any non-zero value of [EBICS_SRV]LINEARIZE_B64 returns true, and getB64Encoder then
        // switches from MIME line wrapping to single-line output. A missing row returns false.
        try {
            EcritLogInf("sql: Configuration de la linéarisation des B64 pour l abonnement Id: " + _cabID);
            if (_cabID<0)
                return false;
            
            ResultSet viRes = null;
            String viRequete = "SELECT cap.* "
                +"FROM ced_abonnement_params cap "
                +" WHERE cap.cab_id=:pCAB_ID "
                +" AND CBT_KEY = '[EBICS_SRV]LINEARIZE_B64'"
            ;
            NamedParameterStatement selPrs= new NamedParameterStatement(_connection, viRequete);
            
            selPrs.setInt("pCAB_ID", _cabID);
            EcritLogInf("[SQL > " + selPrs.getStatement().toString());
            viRes = selPrs.executeQuery();
            EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
            
            if (!viRes.next())
                return false; // b64 multiligne par défaut
            return viRes.getInt(CBT_VAL)!=0;
        } catch (final SQLException e) {
            EcritLogErr(e);
            throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
        }
    }


	/**
	 * Lecture de la configuration de l'abonnement pour savoir quelles versions EBICS sont autorisées
	 * EBICS_ABONNEMENT_PARAM_VERSIONS_ALLOWED
	 * @return les version(s) actives pour le client
	 * @throws Ebics_Exception
	 */
	public ArrayList<String> getProtocoleVersionsCfg() throws Ebics_Exception {
	    // Starts from the server's globally allowed versions. When the subscription has an
	    // [EBICS_SRV]VERSIONS_AUTORISEES row, that list is replaced by the row's values.
	    ArrayList<String> viListAutorisees = new ArrayList<String>(Arrays.asList(_config.getAllowedVersion()));
	    try {
	        EcritLogInf("sql: Version(s) du protocole autorisée(s) pour l abonnement Id: " + _cabID);
	        if (_cabID<0)
	            return viListAutorisees;
	        
	        ResultSet viRes = null;
	        String viRequete = "SELECT cap.* "
	            +"FROM ced_abonnement_params cap "
	            +" WHERE cap.cab_id=:pCAB_ID "
	            +" AND CBT_KEY = '[EBICS_SRV]VERSIONS_AUTORISEES'"
	        ;
	        NamedParameterStatement selPrs= new NamedParameterStatement(_connection, viRequete);
	        
	        selPrs.setInt("pCAB_ID", _cabID);
	        EcritLogInf("[SQL > " + selPrs.getStatement().toString());
	        
	        viRes = selPrs.executeQuery();
	        EcritLogDet("sql: -> " + (viRes==null?"(null)":"ok"));
	        
	        if (viRes.first()) { // On peut définir dans la base que des versions du protocoles sont autorisees
	            // The list is cleared first, so a database row replaces the server defaults
	            // instead of extending them. A row whose value is empty leaves the list empty.
	            viListAutorisees.clear();
	            String value;
	            // Carriage returns are treated as separators too, so a value of "A\rB, C" yields
	            // [A, B, C] after the split and trim.
	            value= viRes.getString(CBT_VAL).replace("\r", ",");
	            if (!value.isEmpty()) {
	                String []strList = value.split(",");
	                for (String str: strList) {
	                    if (!str.isEmpty())
	                        viListAutorisees.add(str.trim());
	                } // fin du for
	            }
	        }
	        return viListAutorisees;
	    } catch (final SQLException e) {
	        EcritLogErr(e);
	        throw new Ebics_Exception( Ebics_Exception.enumErrCode.EBICS_INTERNAL_ERROR);
	    }
	}

	/**
	 * Recuperation des CUS_ID des utilisateurs de l'abonnement ebics
	 * @return ID des UserEbics
	 * @throws SQLException 
	 */
	public List<Integer> getIdUsersAbonnement() throws SQLException {
		// Returns the cus_id of every active user in the loaded subscription, in the order the
		// database returns them. The shared list is cleared first, and it stays empty when no
		// subscription is loaded.
		EcritLogInf("On récupère les CUS_ID des utilisateurs de l'abonnement");
		
		_listUsers.clear();
		if (getCAB_ID()!=0) {
			final String viRequete = "SELECT CUS_ID FROM CED_USER WHERE CAB_ID = :p_cab_id AND CUS_BACTIF = 1";
			final NamedParameterStatement selMsg = new NamedParameterStatement( _connection, viRequete );
			selMsg.setLong("p_cab_id", getCAB_ID());
			EcritLogDet( "[SQL > " + selMsg.getStatement().toString());
			final ResultSet viqueryresult = selMsg.executeQuery();
			viqueryresult.last();
			viqueryresult.beforeFirst();
			while (viqueryresult.next()) {
				_listUsers.add(viqueryresult.getInt("CUS_ID"));
			} // boucle sur les resultats
		} // fin si
		return _listUsers;
	} // getIdUsersAbonnement
} // Ebics_ClientManager
