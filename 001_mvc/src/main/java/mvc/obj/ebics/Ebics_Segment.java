/*
 * Holds the state of one segment: its number, creation date, the request, response and data file
 * names, and a completion state whose codes are "TOK" and "TERR".
 */
package mvc.obj.ebics;

import java.util.Date;

import mvc.obj.Ebics_Config;

import org.apache.logging.log4j.Logger;

public class Ebics_Segment {
	Logger logger = Ebics_Config.GetLogger();
	
	public int _numSegment;

	public Date _dateCreation;

	public static enum enumEtatSegment {
		SEGMENT_TERMINE_OK("TOK"), SEGMENT_TERMINE_ERREUR("TERR");

		private String _nom;

		private enumEtatSegment(String pNom) {
			_nom = pNom;
		}

		public String GetValue() {
			return _nom;
		}
	}

	public String _fichierRequest = "";
	public String _fichierResponse = "";
	public String _fichierData = "";
	public enumEtatSegment _etat;
	
	/**
	 * Sets only the number and the file names. _dateCreation and _etat keep their earlier values,
	 * which are null for a new object.
	 */
	public void Init(int pNumSegment, String pFichierRequest, String pFichierResponse, String pFichierData){
		_numSegment = pNumSegment;
		_fichierRequest = pFichierRequest;
		_fichierResponse = pFichierResponse;
		_fichierData = pFichierData;
	}
}
