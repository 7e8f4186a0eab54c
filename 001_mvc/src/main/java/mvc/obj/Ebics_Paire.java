/*
 * Pairs a leading tag name with an array of tag/value entries, both stored as given.
 */
package mvc.obj;

import org.apache.logging.log4j.Logger;

public class Ebics_Paire {
	
	Logger logger = Ebics_Config.GetLogger();

	public String FirstBalise = "";
	public Ebics_PaireParser[] Valeur;

	public Ebics_Paire(String Balise, Ebics_PaireParser[] Valeur) {
		this.FirstBalise = Balise;
		this.Valeur = Valeur;
	}

}
