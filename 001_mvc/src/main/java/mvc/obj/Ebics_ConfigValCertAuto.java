/*
 * Reads one bank code's flag from the bank parameter table and exposes it as mode 1 or 0.
 * readParams runs the named-parameter query with the configured bank code, looks only at the first
 * row and returns the resulting mode. getMode returns that same value afterwards.
 */
package mvc.obj;

import dallavio.utils.ConfigDAO;

import java.sql.ResultSet;
import java.sql.SQLException;

import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;

public class Ebics_ConfigValCertAuto extends ConfigDAO {

    private int _Mode ;

    private static final String REQUEST = "SELECT * " +
            "FROM ced_bnk_params " +
            "WHERE CBN_CODE = :p_CBN_CODE " +
            "AND CBP_KEY = '[EBICS_SRV]VAL_CERT_AUTO'";

    public Ebics_ConfigValCertAuto(Ebics_Config pConfig) {
        super(pConfig);

        if(pConfig != null)
            _logger = pConfig.getLogger();
    }

    @Override
    protected int readParams(){
        // Without a configuration the method returns -1 before querying and leaves _Mode
        // unchanged.
        if(_config == null)
            return -1;

        try {
            NamedParameterStatement selHeadReq = new NamedParameterStatement(_connection, REQUEST);

            selHeadReq.setString("p_CBN_CODE",_config.getCbnCode());
            ResultSet viRes = selHeadReq.executeQuery();

            String value;

            // Only the exact text "1" gives mode 1; any other non-empty value, such as " 1" or
            // "true", gives 0. When there is no row or the value is empty, _Mode keeps its earlier
            // value, which is 0 in a new object.
            if(viRes.first() && !(value = viRes.getString("CBP_VAL")).isEmpty())
            {
            	if("1".equals(value)) {
            		_Mode = 1;
            	} else {
            		_Mode = 0;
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

        // On an SQL failure the method still returns the current _Mode, not -1.
        return _Mode;
    }

    public int getMode(){
        return _Mode;
    }
 
}
