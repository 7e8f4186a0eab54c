/*
 * Reads one generated identifier from the database through the ConfigDAO connection, during
 * construction.
 */
package dallavio.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import mvc.obj.Ebics_Config;
import mvc.utils.NamedParameterStatement;

import org.apache.logging.log4j.Level;

public class BddUUID extends ConfigDAO {
	
	private String vcUUID;
	
	/**
	 * MySQL UUID() returns 36 characters; starting at position 25 keeps its last group of 12 hex
	 * digits.
	 */
	private final static String REQUEST = "SELECT substring(UUID(),25,20) AS ID";
	
	
	public BddUUID(String strCnxDatabase, Ebics_Config pConfig) {
		super(strCnxDatabase, pConfig);
		
	}

	@Override
	protected int readParams() {
		    
		NamedParameterStatement selHeadReq;
	    ResultSet viRes;
	    int viReturn = 0;
	    
	    try{
	        selHeadReq = new NamedParameterStatement(_connection, REQUEST);
	        
	    	viRes = selHeadReq.executeQuery();
	        if(viRes.first()){
	        	vcUUID = viRes.getString("ID");
	        	viReturn = 1;
	        }
	        selHeadReq.close();
	        
	    } catch(SQLException e){
	        _logger.log(Level.ERROR,  "SQL Request failed ");
	    } catch (Exception e) {
	    	_logger.log(Level.ERROR, "SQL Request failed " + e.getMessage());
		}

	    return viReturn;
	 }

	/**
	 * Stays null when readParams read no row.
	 */
	String getUUID () 
	{ return vcUUID; }
}
