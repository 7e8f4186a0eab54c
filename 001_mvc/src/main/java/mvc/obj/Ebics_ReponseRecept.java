/*
 * Builds the EBICS response to a download receipt, with TransactionPhase Receipt and header return
 * code 011000, in a new .hsh temp file whose path is returned, or null if opening fails. Both
 * public entry points open the file and choose CustomPrintWriter when the inline Base64 flag is
 * set, or a plain PrintWriter otherwise. They then hand the writer to GenFullStructure, which
 * writes the whole document and closes it. FullStructureLastSeg passes no hash, leaving
 * DigestValue empty; FullStructureLastSegRecep passes one, which is Base64-encoded into
 * DigestValue. NumSegments is left out when the configuration's custom-fix list contains the
 * MULTICASH name.
 */
package mvc.obj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import mvc.obj.ebics.Ebics_Version;
import mvc.utils.CustomPrintWriter;
import mvc.utils.Ebics_UtilityIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Class to generate receipt response of download order
 * 
 *
 */
public class Ebics_ReponseRecept  {
	

	Logger logger = Ebics_Config.GetLogger();
	Ebics_Config  config;
	String TransactionID;
	/**
	 * Chooses the writer class in both entry points and is passed to EncoderBase64 for the hash.
	 */
	boolean inLineB64 = false;
	protected Ebics_Version _ebicsVersion;

	public Ebics_ReponseRecept(Ebics_Config config, boolean pInLineB64,String TransactionID,Ebics_Version pebicsVersion) {
		
		this.config = config;
		this.TransactionID = TransactionID;
		this._ebicsVersion=pebicsVersion;
		this.inLineB64 = pInLineB64;
	}
	
	/**
	 * Generate receipt order file
	 * @return full path to temp file
	 */
	public String FullStructureLastSeg(int Numsegment) {
		
		String nameFicHPBorderData = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");
		PrintWriter PW = null;
		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderData));
			if (inLineB64)
				PW = new CustomPrintWriter(out);
			else
				PW = new PrintWriter(out);

			// GenFullStructure has already closed the writer; closing a PrintWriter again has no
			// effect.
			GenFullStructure(PW,false,null,Numsegment);
			PW.close();
			return nameFicHPBorderData;
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}

	/**
	 * Compute Recept Response from SHA256 recept
	 * @param Hash SHA256 array recpet
	 * @return full path temp file
	 */
	public String FullStructureLastSegRecep(byte[] Hash,int Numsegment) {
		
		PrintWriter PW = null;
		String nameFicHPBorderDataH = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");

		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderDataH));
			if (inLineB64)
				PW = new CustomPrintWriter(out);
			else
				PW = new PrintWriter(out);
			// No close here; GenFullStructure closes the writer itself.
			GenFullStructure(PW,true,Hash,Numsegment);
			// GenFullStructure catches its own exceptions, so this path is returned even if
			// writing failed partway; null comes back only when opening the file throws.
			return nameFicHPBorderDataH;
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}
	
	/**
	 * XML response generation of recipe
	 * @param PW File handler to write response
	 * @param HashMode Compute recpet or not
	 * @param Hash SHA256 recept
	 */
	public void GenFullStructure(PrintWriter PW,boolean HashMode,byte[] Hash,int Numsegment) {
		
		Ebics_UtilityIO.FileCreateTemp(config, ".hsh");
		try {
			PW.println("<ebicsResponse ");
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) PW.println("xmlns=\"http://www.ebics.org/H003\" ");
			else PW.println("xmlns=\"urn:org:ebics:H005\" ");
			PW.println("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" ");
			PW.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
			if (_ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				PW.println("xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_response.xsd\" ");
				PW.println("Version=\"H003\" Revision=\"1\">");
			} else {
				PW.println("xsi:schemaLocation=\"urn:org:ebics:H005 ebics_response_H005.xsd\" ");
				PW.println("Version=\"H005\" Revision=\"1\">");
			}

			PW.println("<header authenticate=\"true\">");
			PW.println("<static>");
			PW.println("<TransactionID>" + TransactionID + "</TransactionID>");
			// With MULTICASH in the custom-fix list the static header holds only the
			// TransactionID; a null configuration throws here, and the catch below handles it.
			if(!config.getCustomFix().contains(Ebics_Config.CUSTOM_SOFTWARE_FIX.MULTICASH.getName()))
				PW.println("<NumSegments>" + Numsegment + "</NumSegments>");
			PW.println("</static>");
			PW.println("<mutable>");
			PW.println("<TransactionPhase>Receipt</TransactionPhase>");
			// The header reports 011000 with its report text, while the body ReturnCode below
			// stays 000000.
			PW.println("<ReturnCode>011000</ReturnCode>");
			PW.println("<ReportText>[EBICS_POSTPROCESS_DONE] positive receipt received</ReportText>");
			PW.println("</mutable>");
			PW.println("</header>");

			PW.println("<AuthSignature>");
			PW.println("<ds:SignedInfo>");
			PW.println("<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>");
			PW.println("<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>");
			PW.println("<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">");
			PW.println("<ds:Transforms>");
			PW.println("<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>");
			PW.println("</ds:Transforms>");
			PW.println("<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>");
			// The digest is printed without a newline so it sits directly between the tags; with
			// HashMode false the element is empty.
			PW.print("<ds:DigestValue>");
			if (HashMode){
				String HashB64 = Ebics_UtilityXML.EncoderBase64(Hash,inLineB64);
				PW.print(HashB64);
			}
			PW.println("</ds:DigestValue>");
			PW.println("</ds:Reference>");
			PW.println("</ds:SignedInfo>");
			// The literal marker #SignatureValue# is written as element content; nothing in this
			// class replaces it.
			PW.println("<ds:SignatureValue>#SignatureValue#");
			PW.println("</ds:SignatureValue>");
			PW.println("</AuthSignature>");

			PW.println("<body>");
			PW.println("<ReturnCode authenticate=\"true\">000000</ReturnCode>");
			PW.println("</body>");
			PW.println("</ebicsResponse>");
			// Closes the caller's writer, so callers must not write to it after this call.
			PW.close();
		} catch (Exception e) {
			// Exceptions are only logged, not rethrown, so the caller cannot tell a partial file
			// from a complete one.
			logger.log(Level.FATAL,e);
		}

	}
}
