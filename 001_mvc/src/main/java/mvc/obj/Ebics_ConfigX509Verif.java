/*
 * Loads one parameter value per bank code from the bank parameter table and looks values up by
 * code. Unlike the other readers, readParams does not filter by a configured bank code: it fetches
 * every row with the given key through a plain statement. It stores each row's value, with
 * carriage returns removed, under that row's bank code. getServers then returns the stored text
 * for a code.
 */
package mvc.obj;

import dallavio.utils.ConfigDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_ConfigX509Verif extends ConfigDAO {

    private static final String CBN_CODE_FIELD = "CBN_CODE";
    private static final String CBP_KEY_FIELD = "CBP_KEY";
    private static final String CBP_VAL_FIELD = "CBP_VAL";

    private HashMap<String,String> _verif;
    /**
     * Starts from the shared static logger; the constructor replaces it with the configuration's
     * logger when a configuration is given.
     */
    private Logger _logger = Ebics_Config.GetLogger();


    private static final String EBICS_X509VERIF_PARAM = "[EBICS_SRV]AC_VALIDATION";
    private static final String REQUEST = "SELECT * " +
            "FROM ced_bnk_params " +
            "WHERE CBP_KEY='" + EBICS_X509VERIF_PARAM + "'";

    private Ebics_Config _pConfig = null;

    public Ebics_ConfigX509Verif(String strCnxDatabase,Ebics_Config pConfig) {
        super(pConfig);
        _pConfig = pConfig;
        if(pConfig != null)
            _logger = pConfig.getLogger();
    }

    @Override
    protected int readParams()
    {
        try
        {
            Statement viQuery = _connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ResultSet viRes = viQuery.executeQuery(REQUEST);

            // first() needs a scrollable result set, which is why the statement is created as
            // TYPE_SCROLL_INSENSITIVE.
            if ( viRes.first())
            {
                _verif = new HashMap<String, String>();
                do
                {
                    // Repeats the query's key condition. If two rows share a bank code, the later
                    // row's value replaces the earlier one in the map.
                    if (viRes.getString(CBP_KEY_FIELD).compareTo(EBICS_X509VERIF_PARAM) == 0)
                    {
                        String codeBanque = viRes.getString(CBN_CODE_FIELD);
                        String value = viRes.getString(CBP_VAL_FIELD).replace("\r","");
                        _verif.put(codeBanque,value);
                    }
                }
                while(viRes.next());
            }
        }
        catch (SQLException e)
        {
            _logger.log(Level.ERROR,"SQL Request failed ");
        }
        catch (Exception e)
        {
            _logger.log(Level.ERROR,"SQL Request failed "+e.getMessage());
        }

        // Returns the number of bank codes stored, or -1 when no row has been loaded.
        return (_verif != null ? _verif.size() : -1);
    }

    public String getServers(String cbnCode)
    {
        String strServers = "";

        // Returns "" before any rows have been loaded, but null for a code that is absent from a
        // loaded map.
        if(_verif != null)
            strServers = _verif.get(cbnCode);

        return strServers;
    }
}
