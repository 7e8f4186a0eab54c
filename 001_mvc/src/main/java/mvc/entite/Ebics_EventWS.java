/*
 * Keeps named string parameters in a Hashtable; subclasses map them to event parameters through
 * getPrmsEvent, which returns null here.
 */
package mvc.entite;

import cyvevia.evenement.ParametreEvenement;

import java.util.Hashtable;

public class Ebics_EventWS {
	private Hashtable<String, String> _params = new Hashtable<String, String>();
	protected ParametreEvenement[] _tabEvt = null;

	
	public Ebics_EventWS() 						{}	
	
	public void Clear() {
		_params.clear();
	}
	
	public void setParam(String paramName,String value) {
		if (null!=_params.get(paramName)) { _params.remove(paramName); }
		// Hashtable rejects null, so a null value throws NullPointerException.
		_params.put(paramName,value);
	}

	public String getParam(String paramName) { return _params.get(paramName); }
	
	public ParametreEvenement[] getPrmsEvent() { return (null); }
}
