/*
 * Loads, for the configured bank code, the active certification authorities enabled for the EBICS
 * flow. It keeps each authority's name and its PEM certificate in two index-aligned lists.
 * readParams fills the lists from the database. getACCertFile then writes the certificates into
 * one temporary directory, created on its first call, and finalize deletes that directory.
 * isAuthorised and getAC read only the name list, so they find nothing until readParams has stored
 * rows.
 */
package mvc.obj;

import dallavio.utils.ConfigDAO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import mvc.utils.Ebics_UtilityIO;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_ConfigAC extends ConfigDAO {
	
	private static final String	CBN_TAG		= "pCBN";
	private String vcCertFileDirectory = null;
	
	/**
	 * Joins each authority to its flow links and keeps only active links for the bank code bound
	 * to pCBN on the EBICS flow, from authorities that are both active and enabled.
	 */
	private static final String	REQUEST		= "SELECT * FROM CED_AUTORITE_CERTIF CAC INNER JOIN CED_AUT_FLUX CAF ON (CAF.CAC_ID = CAC.CAC_ID AND CAF_ETAT = 1 AND CAF.CBN_CODE =:" + CBN_TAG + " AND CAF.CFU_CODE = 'EBICS') WHERE CAC.CAC_ETAT = 1 AND  CAC.CAC_BACTIF = 1 ";
	private ArrayList<String> _AClist;
	private ArrayList<String> _ACCerts;
	private Logger _logger = null;	
	
	public Ebics_ConfigAC(Ebics_Config pConfig) {
		super(pConfig);
		_logger = Ebics_Config.GetLogger();
		if(pConfig != null)
			_logger = pConfig.getLogger();
	}

	@Override
	public void finalize() {
		if (vcCertFileDirectory != null){
		   Ebics_UtilityIO.rmDirectory(vcCertFileDirectory);
		}
	}

	@Override
	protected int readParams() {
		if(_config == null) return -1;
		try {
			NamedParameterStatement selsAcReq = new NamedParameterStatement(_connection, REQUEST);
			
			selsAcReq.setString(CBN_TAG, _config.getCbnCode());
			ResultSet viRes = selsAcReq.executeQuery();
			// The lists are created only when at least one row exists. With no rows they stay
			// null, and the method returns -1.
			if (viRes.first()) {
				_AClist	 = new ArrayList<String>();
				_ACCerts = new ArrayList<String>();
			}
			// first() moved the cursor onto row one, so it is rewound here; otherwise the loop
			// would skip that row.
			viRes.beforeFirst();
			while (viRes.next()) {
				// The name falls back from CN to O to OU. A row with none of them is dropped
				// together with its certificate, which keeps both lists the same length.
				String value = viRes.getString("CAC_CN");
				if(value == null || value.isEmpty()) 
					value= viRes.getString("CAC_O");

				if(value == null || value.isEmpty()) 
					value = viRes.getString("CAC_OU");

				if(value != null && !value.isEmpty()) {
					_AClist.add(value.trim());
 					_ACCerts.add(viRes.getString("CAC_CTLPEM"));
				}
			}
			
			selsAcReq.close();
		}
		catch (SQLException e) {
			_logger.log(Level.ERROR, "SQL Request failed ");
		}
		catch (Exception e) {
			_logger.log(Level.ERROR, "SQL Request failed " + e.getMessage());
			
		}
		// Returns the count of kept authorities, which is 0 if every row lacked a name. Returns -1
		// when no row was read or the query failed before the lists were made.
		return _AClist != null? _AClist.size() : -1;
	}
	
	/**
	 * Certificate i goes to cert_i.pem, so the third goes to cert_2.pem. Later calls return the
	 * same directory without rewriting it. Returns an empty string when no directory can be
	 * created, and a failed write is printed while the loop goes on.
	 */
	public String getACCertFile(String pTmpDirectory) {
		
		if(vcCertFileDirectory == null) {
			vcCertFileDirectory = Ebics_UtilityIO.RepCreateTemp(_config);
		    if(vcCertFileDirectory == null)
			   return "";  
			if(_ACCerts != null && _ACCerts.size() > 0) {
				for(int indexCert = 0; indexCert < _ACCerts.size(); indexCert++){
					String viFileName = "cert_" + indexCert + ".pem";
					String viFullPath = vcCertFileDirectory +File.separator + viFileName;
					try {
						Files.write(Paths.get(viFullPath), _ACCerts.get(indexCert).getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		    }
		}
		return vcCertFileDirectory;
	}
	
	/**
	 * Exact, case-sensitive match against the kept names. Returns false while the list is null.
	 */
	public boolean isAuthorised(String ACname) {
		if(_AClist != null) {
			for (String str : _AClist) {
				if(ACname.compareTo(str) == 0)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies the names into a new array, or returns null when readParams never built the list.
	 */
	public String[] getAC() {
		if(_AClist != null) {
			String[] acList = new String[_AClist.size()];
			for(int i=0; i < _AClist.size(); i++) {
				acList[i] = _AClist.get(i);
			}
			return acList;
		}
		return null;
	}
}
