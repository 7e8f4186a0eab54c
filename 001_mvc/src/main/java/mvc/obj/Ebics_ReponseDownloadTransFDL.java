/*
 * Writes an EBICS Transfer-phase download response into a new .hsh temp file, and returns its
 * path, or null after logging an exception. Order data is inserted as text, not Base64-encoded.
 * The bytes become a String with the platform default charset and are written between OrderData
 * tags, so callers pass data already in its final form. When the inline Base64 flag is set, output
 * goes through CustomPrintWriter instead of a plain PrintWriter. The header has no NumSegments
 * element. The hash-taking method also writes the Base64 of a non-null hash into DigestValue and a
 * #SignatureValue# marker into SignatureValue.
 */
package mvc.obj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PublicKey;

import mvc.obj.ebics.Ebics_Version;
import mvc.utils.CustomPrintWriter;
import mvc.utils.Ebics_UtilityIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Class to generate last segment of download file
 * 
 *
 */
public class Ebics_ReponseDownloadTransFDL  {
	
	Logger logger = Ebics_Config.GetLogger();
	Ebics_Config config;
	/**
	 * Decides both which writer class is used and the flag passed to EncoderBase64 for the hash.
	 */
	boolean inLineB64 = false;
	String TransactionID;
	protected Ebics_Version _ebicsVersion;

	public Ebics_ReponseDownloadTransFDL(Ebics_Config config, boolean pInLineB64, String TransactionID,Ebics_Version pebicsVersion) {
		
		this.config = config;
		this.TransactionID = TransactionID;
		this.inLineB64 = pInLineB64;
		this._ebicsVersion = pebicsVersion;
	}
	/**
	 * Generate XML last segment Download
	 * @param pubKeyEncClientBank Public Key Client BANK encoding
	 * @param OrderData Download Order data to transfer
	 * @param numSegment number of segment
	 * @return full path temp file
	 */
	public String FullStructureLastSeg(PublicKey pubKeyEncClientBank,
			byte[] OrderData, int numSegment, int NbSegment) {
		
		String nameFicHPBorderData = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");
		// Declared outside the try so it can be assigned either writer type; it is not closed on
		// the exception path.
		PrintWriter PW = null;
		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderData));
			// CustomPrintWriter is assignable to PrintWriter, so every later println works
			// unchanged whichever branch is taken.
			if (inLineB64)
				PW = new CustomPrintWriter(out);
			else
				PW = new PrintWriter(out);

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
			// NbSegment is not written here; it is used only in the lastSegment comparison below.
			PW.println("<TransactionID>" + TransactionID + "</TransactionID>");
			PW.println("</static>");
			PW.println("<mutable>");
			PW.println("<TransactionPhase>Transfer</TransactionPhase>");
			// lastSegment is true only when numSegment equals NbSegment, for example 4 of 4; 1 of
			// 4 gives false.
			if (NbSegment==numSegment) 
				PW.println("<SegmentNumber lastSegment=\"true\">" + numSegment + "</SegmentNumber>");
			else 
				PW.println("<SegmentNumber lastSegment=\"false\">" + numSegment + "</SegmentNumber>");
			PW.println("<ReturnCode>000000</ReturnCode>");
			PW.println("<ReportText>[EBICS_OK] OK</ReportText>");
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
			PW.println("<ds:DigestValue>");
			// This method leaves both DigestValue and SignatureValue empty.
			PW.println("</ds:DigestValue>");
			PW.println("</ds:Reference>");
			PW.println("</ds:SignedInfo>");
			PW.println("<ds:SignatureValue>");
			PW.println("</ds:SignatureValue>");
			PW.println("</AuthSignature>");

			PW.println("<body>");
			PW.println("<DataTransfer>");

			// new String decodes with the platform default charset; a null OrderData throws, which
			// the catch turns into a null return.
			PW.println("<OrderData>" + new String(OrderData) + "</OrderData>");

			PW.println("</DataTransfer>");
			PW.println("<ReturnCode authenticate=\"true\">000000</ReturnCode>");
			PW.println("</body>");
			PW.println("</ebicsResponse>");
			// Closing flushes the buffered text; the path is returned only after this succeeds.
			PW.close();
			return nameFicHPBorderData;
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}

	/**
	 * Generate XML last segment Download
	 * @param Hash sha this order
	 * @param pubKeyEncClientBank Public Key  Client BANK encoding
	 * @param OrderData Download Data to transfer
	 * @param numSegment number of segment
	 * @return full path temp file
	 */
	public String FullStructureLastSegRecep(byte[] Hash,
			PublicKey pubKeyEncClientBank, byte[] OrderData, int numSegment, int NbSegment) {

		PrintWriter PW = null;
		// Uses the .hsh suffix, the same as FullStructureLastSeg.
		String nameFicHPBorderDataH = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");

		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderDataH));
			if (inLineB64)
				PW = new CustomPrintWriter(out);
			else
				PW = new PrintWriter(out);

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
			PW.println("</static>");
			PW.println("<mutable>");
			PW.println("<TransactionPhase>Transfer</TransactionPhase>");
			if (NbSegment==numSegment) 
				PW.println("<SegmentNumber lastSegment=\"true\">" + numSegment + "</SegmentNumber>");
			else 
				PW.println("<SegmentNumber lastSegment=\"false\">" + numSegment + "</SegmentNumber>");
			PW.println("<ReturnCode>000000</ReturnCode>");
			PW.println("<ReportText>[EBICS_OK] OK</ReportText>");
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
			// print, not println, keeps the digest directly between the tags; when Hash is null
			// the element is left empty rather than failing.
			PW.print("<ds:DigestValue>");
			if (Hash!=null){
				String HashB64 = Ebics_UtilityXML.EncoderBase64(Hash,inLineB64);
				PW.print(HashB64);
			}
			PW.println("</ds:DigestValue>");
			PW.println("</ds:Reference>");
			PW.println("</ds:SignedInfo>");
			// Writes the literal marker #SignatureValue# as element content; nothing in this class
			// replaces it.
			PW.println("<ds:SignatureValue>#SignatureValue#");
			PW.println("</ds:SignatureValue>");
			PW.println("</AuthSignature>");

			PW.println("<body>");
			PW.println("<DataTransfer>");

			// The same default-charset conversion as in FullStructureLastSeg; the bytes are
			// written as text, not encoded.
			PW.println("<OrderData>" + new String(OrderData) + "</OrderData>");

			PW.println("</DataTransfer>");
			PW.println("<ReturnCode authenticate=\"true\">000000</ReturnCode>");
			PW.println("</body>");
			PW.println("</ebicsResponse>");

			// Flushes and closes before the path is returned; on exception the method logs and
			// returns null instead.
			PW.close();
			return nameFicHPBorderDataH;
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}
}
