/*
 * Declares configuration section names and a private set of parameter keys, each numbered by an
 * index.
 */
package mvc.obj;

public class Ebics_ConfigEnum {
	public enum SECTION {
	    EBICS_SERVER,
	    EBSrv_;
	};

	private enum PARAM {
	    PARAM_REP_TMP(0),
	    PARAM_REP_LOG(1),
	    PARAM_REP_XSD(2),
	    PARAM_PROFIL(3);
	    
	    private int index;
	    PARAM(int pIndex) {
	       index = pIndex;
	    } 
	}
	
}
