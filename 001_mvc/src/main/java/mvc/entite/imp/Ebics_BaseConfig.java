/*
 * Reads EBICS settings for the bank code held in the shared configuration from bank parameter and
 * flow tables. Some lookups bind named parameters on the inherited connection through
 * NamedParameterStatement. The others fill quoted placeholders in literal SQL with escaped values
 * and run it via a new Ebics_Manager's query, where a null map means no match. Most lookups keep
 * only the first row, and a method that catches an error logs it and returns a default. The
 * file-format isEndDate chains getCseType into the CSE-type isEndDate.
 */
package mvc.entite.imp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mvc.obj.Ebics_Config;
import mvc.obj.ebics.Ebics_BTFOrderParams;
import mvc.utils.NamedParameterStatement;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

public class Ebics_BaseConfig extends Ebics_Manager
{
	/**
	 * Starts with the shared static logger; each constructor swaps in a class-specific one when a
	 * configuration is given.
	 */
	private Logger _logger = Ebics_Config.GetLogger();
	
	/**
	 * Tokens searched for in CBFS_ACTION; if either is present, fine-grained permissions are
	 * treated as enabled.
	 */
	private static final String CTRLDRT = "CTRLDRT";
	private static final String SIGNDELEG = "SIGNDELEG";
	int _usrID;
	
	private static final String CBN_CODE_FIELD = "CBN_CODE";
	private static final String CBP_KEY_FIELD = "CBP_KEY";
	private static final String CBP_VAL_FIELD = "CBP_VAL";
	private static final String CBN_TAG = "pCBN";
	private static final String KEY = "pKey";

	/**
	 * Prefix of the ced_bnk_params key that holds an end date. The CSE type is appended, so type
	 * ABC is looked up under [_COMMUN]ENDDATE_DT_ABC.
	 */
	private static final String PARAM_END_DATE = "[_COMMUN]ENDDATE_DT_";

	/**
	 * Parameter lookup with bound named parameters, shared by getBnkParams and isEndDate.
	 */
	private static final String REQUEST = "SELECT * FROM ced_bnk_params WHERE CBP_KEY=:"+KEY+" AND CBN_CODE=:"+CBN_TAG;
	/**
	 * cbfs_code holds a comma-separated list, so the four LIKE patterns match the format as the
	 * whole value or as its first, last or a middle item. Format F matches F, F,X, X,F and X,F,Y
	 * but not XF. Placeholders are replaced as text, not bound.
	 */
	private static final String REQ_CSETYPE = "SELECT * FROM ced_bnk_flux_srv WHERE cfu_code='EBICS' AND cbn_code=':pCBN_CODE' AND (    (cbfs_code LIKE ':pFILE_FORMAT'  ) OR (cbfs_code LIKE ':pFILE_FORMAT,%') OR (cbfs_code LIKE '%,:pFILE_FORMAT') OR (cbfs_code LIKE '%,:pFILE_FORMAT,%') )";
	private static final String REQ_CSETYPE2  = "SELECT * FROM ced_bnk_flux_srv WHERE cfu_code='EBICS' AND cbn_code=':pCBN_CODE' AND CSE_TYPE = ':pCSE_TYPE' ";
			
			
    public Ebics_BaseConfig(Ebics_Config conf) {
		super(conf);
		if( conf!=null)
			_logger = conf.getLogger(Ebics_BaseConfig.class);
	}
    /**
     * _usrID is set only here; the other constructor leaves it at 0.
     */
    public Ebics_BaseConfig(Ebics_Config conf, int UserID) {
		super(conf);
		if( conf!=null)
			_logger = conf.getLogger(Ebics_BaseConfig.class);
		this._usrID = UserID;
	}

	// Echappe une valeur insérée entre quotes dans une requête SQL littérale
	private static String escapeSql(String value) {
		// Null is returned unchanged. Otherwise backslashes and then single quotes are doubled, so
		// O'Neil becomes O''Neil and the quote is read as part of the literal it is placed in.
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Reads cbfp_val from ced_bnk_flux_params for the key, scoped to the configured flow code and
	 * bank code. It returns an empty string when no row matches and null when any exception is
	 * caught, so callers see three distinct outcomes.
	 */
	public String RecupereInfo(String Key) {
		EcritLogInf("|sql | On recupere la liste des infos");
		String ValueOfKey = "";
		
		try {

			
			EcritLogDet("Recuperation de la table ced_bnk_flux_params pour la key:"+Key);		
			String viRequete = "SELECT *  from ced_bnk_flux_params ";
			viRequete += "WHERE ced_bnk_flux_params.cbfp_key =:pKey ";
			viRequete += "AND ced_bnk_flux_params.cfu_code =:pCodeEbics AND ced_bnk_flux_params.cbn_code =:pCbnCode";
			
			NamedParameterStatement selParams = new NamedParameterStatement(_connection,viRequete);
			
			selParams.setString("pKey", Key);
			selParams.setString("pCodeEbics",_config.GetCfu_Code());
			selParams.setString("pCbnCode", _config.getCbnCode());

			
			EcritLogDet("[SQL > "+selParams.getStatement().toString());
			
	    	ResultSet viRes = selParams.executeQuery();
	    	EcritLogDet("Execution requete OK");
	    	
	    	// first() both checks for a row and positions on it; only that first row is read, even
	    	// if several match.
	    	boolean resultat = viRes.first();
	    	
				if (resultat) {
					ValueOfKey =  viRes.getString("cbfp_val");
					EcritLogDet("Valeur Key :"+ValueOfKey);
				}
			
			_logger.info("fin recuperation Parametre");
			selParams.close();
			return ValueOfKey;
			
		} catch (Exception e) {
			_logger.info(e.getMessage());
		}
		
		
		return null;
	}
	
	/**
	 * Finds the CSE type configured for a file format among the EBICS flows of the current bank,
	 * taking CSE_TYPE from the map that query returns. It returns an empty string when the map is
	 * null, and null when the map has no CSE_TYPE.
	 */
	public String getCseType(String fformat) {
		String request = REQ_CSETYPE.replace(":pCBN_CODE", _config.getCbnCode());
		request = request.replace(":pFILE_FORMAT", escapeSql(fformat));
		
		Ebics_Manager manager = new Ebics_Manager(this._config);
		HashMap<String,String> enreg = manager.query(request);
		if ( enreg != null) {
			return enreg.get("CSE_TYPE");
		}
		return "";
	}

	/**
	 * Reads CBP_VAL from ced_bnk_params for a key and the configured bank code. It returns an
	 * empty string both when no row matches and when the lookup fails; a failure is logged as an
	 * error.
	 */
	public String getBnkParams(String pKey) {
		
    	String value = "";
    	
    	try {
        	
        	NamedParameterStatement selKey = new NamedParameterStatement (_connection, REQUEST);
        	
        	selKey.setString(CBN_TAG,_config.getCbnCode());
        	selKey.setString(KEY,pKey);
        	
        	EcritLogDet("[SQL > "+selKey.getStatement().toString());
        	
        	ResultSet viRes = selKey.executeQuery();
        	EcritLogDet("Execution requête OK");
        	
        	if( viRes.first()){
        		value = viRes.getString(CBP_VAL_FIELD);
        	}
			_logger.info("fin récupération du paramètre");
        	selKey.close();
    	} catch (Exception e) {
    		_logger.error(e.getMessage());
    	}
    	
        return value;
    }
	
	/**
	 * Looks up the CSE type for a BTF order by matching service name, message name, variant,
	 * version, format, service option and scope on the extended flow table for the bank. It
	 * returns the first row's CSE_TYPE, or an empty string when nothing matches or an SQL error is
	 * logged.
	 */
	public String getCseType(Ebics_BTFOrderParams orderParams) {
		String viReturnCSE_TYPE = "";
		
		try {
			String request =  "SELECT CSE_TYPE FROM CED_BNK_FLUX_SRV_EX "
							+ "WHERE CFU_CODE = 'EBICS' "
							+ "AND CBN_CODE = :pCBN_CODE "
							+ "AND CBFS_BTFSRVNAME = :pBTFSRVNAME "
							+ "AND CBFS_BTFMSGNAME = :pBTFMSGNAME "
							+ "AND CBFS_BTFMSGVARIANCE = :pBTFMSGVARIANCE "
							+ "AND CBFS_BTFMSGVERSION = :pBTFMSGVERSION "
							+ "AND CBFS_BTFMSGFORMAT = :pBTFMSGFORMAT "
							+ "AND CBFS_BTFSRVOPTION = :pBTFSRVOPTION "
							+ "AND CBFS_BTFSCOPE = :pBTFSCOPE ";
			
			// The container filter is added only for a non-empty container type. The guarded
			// setString below uses the same test, so pBTFCONTAINER is bound only when it appears
			// in the SQL; both places must change together.
			if ( orderParams.getContainerType().length() > 0 )
				request += "AND CBFS_BTFCONTAINER = :pBTFCONTAINER ";
			
			NamedParameterStatement selKey = new NamedParameterStatement (_connection, request);
			
        	selKey.setString("pCBN_CODE",_config.getCbnCode());
        	selKey.setString("pBTFSRVNAME", orderParams.getServiceName());
        	selKey.setString("pBTFMSGNAME", orderParams.getMsgName());
        	selKey.setString("pBTFMSGVARIANCE", orderParams.getMsgNameVariant());
        	selKey.setString("pBTFMSGVERSION", orderParams.getMsgNameVersion());
        	selKey.setString("pBTFMSGFORMAT", orderParams.getMsgNameFormat());
        	selKey.setString("pBTFSRVOPTION", orderParams.getServiceOption());
        	selKey.setString("pBTFSCOPE", orderParams.getScope());
        	if ( orderParams.getContainerType().length() > 0 )
            	selKey.setString("pBTFCONTAINER", orderParams.getContainerType());
        	
        	_logger.info("[SQL > "+selKey.getStatement().toString());
        	
        	ResultSet viRes = selKey.executeQuery();
        	EcritLogDet("Execution requete OK");
        	
        	if( viRes.first()) {
        		viReturnCSE_TYPE = viRes.getString("CSE_TYPE");
        	}
        	
        	selKey.close();
		} catch (SQLException e) {
			e.printStackTrace();
			_logger.error(e.getMessage());
		}
		return viReturnCSE_TYPE;
	}

	/**
	 * Uses the same filter as getCseType for BTF orders, but returns every distinct CSE type
	 * found, in result order. An empty list means either no match or a logged SQL error.
	 */
	public List<String> getListCseType(Ebics_BTFOrderParams orderParams) {
		List<String> viReturnCSE_TYPE = new ArrayList<String>();
		
		try {
			String request =  "SELECT DISTINCT CSE_TYPE FROM CED_BNK_FLUX_SRV_EX "
							+ "WHERE CFU_CODE = 'EBICS' "
							+ "AND CBN_CODE = :pCBN_CODE "
							+ "AND CBFS_BTFSRVNAME = :pBTFSRVNAME "
							+ "AND CBFS_BTFMSGNAME = :pBTFMSGNAME "
							+ "AND CBFS_BTFMSGVARIANCE = :pBTFMSGVARIANCE "
							+ "AND CBFS_BTFMSGVERSION = :pBTFMSGVERSION "
							+ "AND CBFS_BTFMSGFORMAT = :pBTFMSGFORMAT "
							+ "AND CBFS_BTFSRVOPTION = :pBTFSRVOPTION "
							+ "AND CBFS_BTFSCOPE = :pBTFSCOPE ";
			
			if ( orderParams.getContainerType().length() > 0 )
				request += "AND CBFS_BTFCONTAINER = :pBTFCONTAINER ";
			
			NamedParameterStatement selKey = new NamedParameterStatement (_connection, request);
			
        	selKey.setString("pCBN_CODE",_config.getCbnCode());
        	selKey.setString("pBTFSRVNAME", orderParams.getServiceName());
        	selKey.setString("pBTFMSGNAME", orderParams.getMsgName());
        	selKey.setString("pBTFMSGVARIANCE", orderParams.getMsgNameVariant());
        	selKey.setString("pBTFMSGVERSION", orderParams.getMsgNameVersion());
        	selKey.setString("pBTFMSGFORMAT", orderParams.getMsgNameFormat());
        	selKey.setString("pBTFSRVOPTION", orderParams.getServiceOption());
        	selKey.setString("pBTFSCOPE", orderParams.getScope());
        	if ( orderParams.getContainerType().length() > 0 )
            	selKey.setString("pBTFCONTAINER", orderParams.getContainerType());
        	
        	_logger.info("[SQL > "+selKey.getStatement().toString());
        	
        	ResultSet viRes = selKey.executeQuery();
        	EcritLogDet("Execution requete OK");
        	
        	// first() tests for at least one row, and beforeFirst() then rewinds so that the
        	// loop's first next() reads that row instead of skipping it. Under JDBC both calls
        	// need a scrollable result set.
        	if( viRes.first()) {
        		viRes.beforeFirst();
        		while ( viRes.next() )
        			viReturnCSE_TYPE.add( viRes.getString("CSE_TYPE") );
        	}
        	
        	selKey.close();
		} catch (SQLException e) {
			e.printStackTrace();
			_logger.error(e.getMessage());
		}
		return viReturnCSE_TYPE;
	}
	
	/**
	 * Tells whether fine-grained permissions apply to a file format. The flow record, found by the
	 * same comma-list match as getCseType, must have a CBFS_ACTION containing CTRLDRT or
	 * SIGNDELEG. No record, or a null action, gives false, since StringUtils.contains is
	 * null-safe.
	 */
	public boolean isHabilitationFine(String fileFormat) {
		EcritLogInf("Récupéreration de l information si les habilitations fines sont activées dans les bnk_flux pour le fileformat :" + fileFormat);
		String request = REQ_CSETYPE.replace(":pCBN_CODE", _config.getCbnCode());
		request = request.replace(":pFILE_FORMAT", escapeSql(fileFormat));
		
		Ebics_Manager manager = new Ebics_Manager(this._config);
		HashMap<String,String> enreg = manager.query(request);
		if ( enreg != null) {
			String cbfsAction = enreg.get("CBFS_ACTION");
			EcritLogInf("les habilitations fines sont activé CBS_ACTION :" + cbfsAction);
			if ( StringUtils.contains(cbfsAction, CTRLDRT) || StringUtils.contains(cbfsAction, SIGNDELEG) ) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same test as the file-format version, but the flow record is selected by CSE type and bank
	 * code through REQ_CSETYPE2.
	 */
	public boolean isHabilitationFine(Ebics_BTFOrderParams orderParamsInfo, String CSE_TYPE) {
		EcritLogInf("Récupéreration de l information si les habilitations fines sont activées dans les bnk_flux pour le service :" + CSE_TYPE);
		String request = REQ_CSETYPE2.replace(":pCBN_CODE", _config.getCbnCode());
		request = request.replace(":pCSE_TYPE", escapeSql(CSE_TYPE));
		
		Ebics_Manager manager = new Ebics_Manager(this._config);
		HashMap<String,String> enreg = manager.query(request);
		if ( enreg != null) {
			String cbfsAction = enreg.get("CBFS_ACTION");
			EcritLogInf("les habilitations fines sont activées ???  CBS_ACTION :" + cbfsAction);
			if ( StringUtils.contains(cbfsAction, CTRLDRT) || StringUtils.contains(cbfsAction, SIGNDELEG) ) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Tells whether the end date configured for a CSE type has passed. The value is parsed as
	 * yyyy-MM-dd, giving midnight, and compared to now, so from just after midnight on that day
	 * the result is already true. A missing key gives false, and so does an unparseable value,
	 * because the parse exception is caught, logged and the default returned.
	 */
	public boolean isEndDate(String pCse_type) {
		EcritLogInf("|sql | On récupère la date de fin suivant le CSE_TYPE : " + pCse_type);
		
		
		String valueOfKey = "";
		boolean resultat = false;
		try {

			NamedParameterStatement selKey = new NamedParameterStatement (_connection, REQUEST);
        	
        	selKey.setString(CBN_TAG,_config.getCbnCode());
        	selKey.setString(KEY,PARAM_END_DATE+pCse_type);	//on recherche de suite la date de fin 
        	
        	EcritLogDet("[SQL > "+selKey.getStatement().toString());
        	
        	ResultSet viRes = selKey.executeQuery();
        	EcritLogDet("Execution requete OK");
        	
        	if( viRes.first()){	//si valeur on test la date de la clé spécifique
        		valueOfKey = viRes.getString(CBP_VAL_FIELD);
        		EcritLogDet("Valeur Key :"+valueOfKey);
        		
        		Date anotherDate = new SimpleDateFormat("yyyy-MM-dd").parse(valueOfKey);
        		resultat = Calendar.getInstance().getTime().after(anotherDate);
        		
        		_logger.info("Comparaison : "+resultat); 
        	}
			
			_logger.info("fin récupération Parametre");	
			selKey.close();
			return resultat;
		} catch (Exception e) {
			_logger.error(e.getMessage());
		}
		
		
		return resultat;
	}

	/**
	 * Resolves the CSE type from the file format with getCseType and delegates to the CSE-type
	 * version. A null or empty type gives false without querying the parameters.
	 */
	public boolean isEndDate(String _fileFormat, String pExtra1, String pExtra2) {

		EcritLogInf("|sql | On récupère la date de fin suivant le fileformat : " + _fileFormat);
		
		String valueOfKey = "";
		boolean resultat = false;
		
		try {
			String cse_type = this.getCseType(_fileFormat);
			if ( cse_type == null || cse_type.isEmpty() )
				return resultat;

			return this.isEndDate(cse_type);

		} catch (Exception e) {
			_logger.error(e.getMessage());
		}

		return resultat;
	}

}
