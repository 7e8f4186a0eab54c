/*
 * Holds the list of version strings enabled for a bank code. It starts from built-in defaults and
 * replaces them with the bank parameter table's value when one is found. readParams sets the
 * defaults on its first call, queries by the configured bank code and rebuilds the list from the
 * first row. isVersionEnabled and getVersions read the list afterwards. Before readParams has run
 * the list is null, so isVersionEnabled accepts only "H000" and getVersions returns null.
 */
package mvc.obj;

import dallavio.utils.ConfigDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;

public class Ebics_ConfigVersion extends ConfigDAO {
	
    private ArrayList<String> _Versionlist;

    private static final String REQUEST = "SELECT * " +
            "FROM ced_bnk_params " +
            "WHERE CBN_CODE = :p_CBN_CODE " +
            "AND CBP_KEY = '[EBICS_SRV]VERSIONS'";


    public Ebics_ConfigVersion(Ebics_Config pConfig) {
        super(pConfig);

        if(pConfig != null)
            _logger = pConfig.getLogger();
    }

    @Override
    protected int readParams(){
      	// The defaults are set before the null-configuration check, so even a call that returns -1
      	// leaves both default entries in place.
      	if(_Versionlist == null) {
       		/*valeurs par defaut */
      		_Versionlist = new ArrayList<String>(Arrays.asList("H003","H005"));
       	}
            
        if(_config == null)
            return -1;

        try {
            NamedParameterStatement selHeadReq = new NamedParameterStatement(_connection, REQUEST);

            selHeadReq.setString("p_CBN_CODE",_config.getCbnCode());
            ResultSet viRes = selHeadReq.executeQuery();

            String value;

            // The defaults are cleared only when a non-empty value is found. Carriage returns act
            // as separators, so "X\rY" gives two entries. Pieces made only of spaces become empty
            // strings.
            if(viRes.first() && !(value = viRes.getString("CBP_VAL").replace("\r", ",")).isEmpty())
            {
                _Versionlist.clear();
                String[] strList = value.split(",");

                for(String str:strList) {
                    if (!str.isEmpty())
                        _Versionlist.add(str.trim());
                }
            }

            selHeadReq.close();
        }
        catch (SQLException e)
        {
            _logger.log(Level.ERROR,"SQL Request failed ");
        }
        catch (Exception e)
        {
            _logger.log(Level.ERROR,"SQL Request failed "+e.getMessage());
        }

        // After the defaults are set the list is never null, so this returns its size, 2 when the
        // defaults remain.
        return(_Versionlist != null ? _Versionlist.size() : -1);
    }

    public boolean isVersionEnabled(String pVersion){
    	// "H000" is accepted in any letter case, whatever the list holds; every other version must
    	// match an entry exactly and case-sensitively.
    	if("H000".equalsIgnoreCase(pVersion))
    		return true;
    	
    	if(_Versionlist != null) {
	    	for(String str:_Versionlist){
	    		if(pVersion.compareTo(str) == 0)
	    			return true;
	    		}    
    	}	  	
    	return false;
    }


    public String[] getVersions(){
        if(_Versionlist != null) {
            String[] versionList = new String[_Versionlist.size()];
            for (int i = 0; i < _Versionlist.size(); i++)
                versionList[i] = _Versionlist.get(i);
            return versionList;
        }
        return null;
    }

}
