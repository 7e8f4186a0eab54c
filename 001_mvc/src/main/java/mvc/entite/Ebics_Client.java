/*
 * Holds one client's identity, status and settings: partner, user and system ids, three public
 * keys, a status parsed from short codes, and flags read as booleans from integer settings. The
 * version check matches against the list given to setVersionsAutorisees.
 */
package mvc.entite;

import java.util.ArrayList;

import mvc.obj.Ebics_Object;
import mvc.obj.ebics.Ebics_PublicKey;

public class Ebics_Client extends Ebics_Object {

    
    private String _nom;
    private String _partnerID;
    private String _userID;
    private String _systemID;
    private String _email;
    private boolean _userdemo;
    private boolean abonnementHabilitationFineActive = false;
    private boolean inLineB64 = false;
    private int psrProtocolaireCfg = 0;

    /**
     * Raw obligation flag; getSignObl reports true only for the value 1, so 2 or -1 read as false.
     */
    private int signobl;
    
    /**
     * Each key starts as a separate new instance rather than null.
     */
    public Ebics_PublicKey _encryptionKey = new Ebics_PublicKey();
    public Ebics_PublicKey _authenticationKey = new Ebics_PublicKey();
    public Ebics_PublicKey _signKey = new Ebics_PublicKey();
	private ArrayList<String> _listVersions = new ArrayList<String>();
	private String _versionAuthentication;
	private String _versionEncryption;

    /**
     * Client status paired with the short code each state is stored as; getValue returns that
     * code.
     */
    public static enum enumEtatClient {
        CLIENT_NEW("NEW"),
        CLIENT_LOCKED("LOCK"),
        CLIENT_PARTLY_INITIALISED("PINI"),
        CLIENT_READY("RDY"),
        CLIENT_SUSPENDED("SUSP"),
        CLIENT_UNKNOWN("???");

        private String _value = "";
        enumEtatClient (String pValue) {
            _value = pValue;
        }
        public String getValue () {
            return _value;
        }

        /**
         * Matches the code case-insensitively, e.g. "rdy" gives CLIENT_READY; "???" and any other
         * text give null, never CLIENT_UNKNOWN, and a null argument throws NullPointerException.
         */
        static enumEtatClient getInstance (String pValue) {
            if (pValue.equalsIgnoreCase(CLIENT_NEW.getValue())) {
                return CLIENT_NEW;
            } else if (pValue.equalsIgnoreCase(CLIENT_LOCKED.getValue())) {
                return CLIENT_LOCKED;
            } else if (pValue.equalsIgnoreCase(CLIENT_PARTLY_INITIALISED.getValue())) {
                return CLIENT_PARTLY_INITIALISED;
            } else if (pValue.equalsIgnoreCase(CLIENT_SUSPENDED.getValue())) {
                return CLIENT_SUSPENDED;
            } else if (pValue.equalsIgnoreCase(CLIENT_READY.getValue())) {
                return CLIENT_READY;
            } else {
                return null;
            }
        }
    }

    private enumEtatClient _etatEbics;
    /**
     * User state is kept as 0 or 1 by setUserEtat.
     */
    private int _etatUser=0;

    public String getNom () {
        return _nom;
    }
    public void setNom (String nom) {
        _nom = nom;
    }
    public void setEmail (String email) {
        _email = email;
    }
    public String getEmail () {
        return _email;
    }
    public String getPartnerID () {
        return _partnerID;
    }
    public void setPartnerID (String Partner) {
        _partnerID = Partner;
    }
    public boolean getUserDemo() {
        return _userdemo;
    }
    public String getUserID() {
        return _userID;
    }
    public void setUserID(String UserID) {
        _userID = UserID;
    }
    public String getSystemID() {
        return _systemID;
    }
    public enumEtatClient getEtatEbics() {
        return _etatEbics;
    }
    public int getUserEtat() {
        return _etatUser;
    }
    public void setUserEtat(int pEtat) {
        // Any non-zero input, negatives included, is stored as 1.
        if (pEtat!=0) {
            _etatUser=1;
        }else {
            _etatUser=0;
        }
    }
    public String getEtatName() {
        // Reads the status code directly, so it throws NullPointerException while no state is set
        // or after setEtatEbics received an unknown code.
        return _etatEbics._value;
    }

    public boolean getSignObl() {
        return signobl == 1 ? true : false;
    }

    public void setSignObl (int obl) {
        signobl = obl;
    }
    public void setUserDemo(int userDemo) {
        // Values 1 and 2 both mean demo user; everything else, e.g. 0 or 3, means not.
        if (userDemo==1 || userDemo==2) {
            _userdemo=true;
        }else {
            _userdemo=false;
        }
    }
    public void setEtatEbics(enumEtatClient pEtat) {
        _etatEbics=pEtat;
    }
    public void setEtatEbics(String pEtat) {
    	_etatEbics = enumEtatClient.getInstance(pEtat);
    }
    
    public boolean IsDroitService (String pService) {
    	return true;
    }
    
    public boolean IsDroitSignature (String pTypeSign) {
    	return false;
    }

    /**
     * Case-insensitive membership test over the allowed versions; an empty list denies every
     * version.
     */
    public boolean IsDroitVersionProto(String pVersion) {
    	boolean viDroit = false;
    	
    	for (String version : _listVersions) {
    		if (version.equalsIgnoreCase(pVersion)) {
    			return true;
    		}
    	}
    	return viDroit;
	}
    
    public boolean isAbonnementHabilitationFineActive() {
		return abonnementHabilitationFineActive;
	}
	public void setAbonnementHabilitationFineActive(boolean abonnementHabilitationFineActive) {
		this.abonnementHabilitationFineActive = abonnementHabilitationFineActive;
	}
	public int getPsrProtocolaireCfg() {
		return psrProtocolaireCfg;
	}
	public void setPsrProtoclaireCfg(int pCfg) {
		this.psrProtocolaireCfg = pCfg;
	}
	public boolean getB64ModeCfg() {
		return this.inLineB64;
	}
	public void setB64ModeCfg(boolean pCfg) {
		this.inLineB64 = pCfg;
	}
	public void setVersionsAutorisees(ArrayList<String> pList) {
		// Keeps the caller's list object, so later changes to that list change what
		// IsDroitVersionProto accepts; a null list makes that check throw.
		this._listVersions = pList;
	}


}
