/*
 * Database connection to a host, optionally with a named driver; closeConnexion just calls close.
 */
package mvc.entite.imp;

import com.dallavio.utils.bdd.BddCnx;

public class Ebics_BaseCnx extends BddCnx
{
	public Ebics_BaseCnx(String host) {
		super(host);
	}
	
	public Ebics_BaseCnx(String host, String driver) {
		super(host, driver);
	}
	
	public void closeConnexion(){
		close();
	}
}
