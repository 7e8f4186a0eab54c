package dallavio.x509;

import java.util.Locale;
import java.util.ResourceBundle;

public class X509CheckException extends Exception {
  
	/**
	 * Stays 0 and "unknown error" when built from a plain message.
	 */
	public int errorCode=0;
	public String errorText="unknown error";
	
	/**
	 * contructor from simple error descrption
	 * @param msg
	 */
	public X509CheckException(String msg) {
		super(msg);
	}
	/**
	 * Constructor for structured error
	 * @param numError  number of error
	 * @param wsText    code + '-' + description of error
	 */
	public X509CheckException(int numError, String wsText) {
		// The message keeps the sign as passed, e.g. (5, "x") gives "5-x".
		super(""+numError+"-"+wsText);
		// Stored codes are never positive: 5 becomes -5, while -2 and 0 stay as they are.
		errorCode = (numError > 0) ? (numError * -1) : numError;
		errorText = wsText;
	}
//////////////// Internationalisation ////////////////////
	private Locale _curLocale=null;       // current locale
	private ResourceBundle _resources=null;
	
	
	/**
	 * create resource bundle
	 * @param strLocale String [language[_country[_variant]]]
	 */
	private void i18N_init(String strLocale) {
		Locale locale = null;
		
		if (strLocale==null) {
			locale=Locale.getDefault();
		} else {
			// "fr_FR" gives language and country. Any other shape, e.g. "fr_FR_x", is passed whole
			// as the language.
			String[] strLang= strLocale.split("_");
			if (strLang.length==2) {
				locale = new Locale(strLang[0], strLang[1]);
			} else {
				locale = new Locale(strLocale);
			}
		}
		if ((_resources!=null)||(locale!=_curLocale)) {   // resource present or locale changed -> (re)load
			// loading resources
			_resources = ResourceBundle.getBundle("WS_CTRL_CRL", locale);
			_curLocale = locale;
		}
	}
	/**
	 * retourne une chaine d'erreur internationalise si elle est definie
	 * sinon la chaine de description par defaut
	 * @param key String
	 * @return si la clé existe alors retourne la corresponadnce sinon la clé elle-même
	 */
	public String i18N_getText(String key) {
		String str = null;
		if ((_resources!=null)) {
			try {
				// A missing key is swallowed, so the key itself is returned.
				str = _resources.getString(key);
			} catch (Exception e){};
		}
		return  (str==null) ? key : str;
	}
	///////// Conversion des erreurs ///////////////
	/**
	 * retourne le texte stocke ou la cle du message d'erreur
	 * @return String   vide si pas de texte
	 */
	public String getError() {
		String err = getError(null);
		return err == null ? "" : err;
	}
	/**
	 * retourne le texte stocke ou la cle du message d'erreur le plus adapte a la locale
	 * @param locale String  locale a utiliser
	 * @return String
	 */
	public String getError(String locale) {
		String str;
		
		// Loads on first use, and again whenever an explicit locale is given. Null means the JVM
		// default locale.
		if ((_resources==null)||(locale!=null)) i18N_init(locale);
		//translate errcode in the right language
		str = i18N_getText("ERR_"+(errorCode * -1));
		if (str==null) str=errorText;
		return str;	
	}
}
