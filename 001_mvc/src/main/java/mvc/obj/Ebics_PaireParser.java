/*
 * Holds one tag/value string pair. GetValuePrint gives, for example, " A:1;" when Balise is "A"
 * and Valeur is "1".
 */
package mvc.obj;

import org.apache.logging.log4j.Logger;

public class Ebics_PaireParser{

	Logger logger = Ebics_Config.GetLogger();
	
	public String Balise = "";
	public String Valeur = "";

	public Ebics_PaireParser(String Balise, String Valeur) {
		this.Balise = Balise;
		this.Valeur = Valeur;
	}

	public String GetValuePrint() {
		return " " + Balise + ":" + Valeur + ";";
	}

}
