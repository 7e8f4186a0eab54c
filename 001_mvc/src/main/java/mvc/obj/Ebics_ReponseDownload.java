/*
 * Writes an EBICS download response for one transaction as XML text into a temporary .hsh file and
 * returns that file's name. The two public entry points differ only in whether a digest value is
 * written. Both delegate to GenFullStructureLastSeg, which prints the envelope line by line for
 * H003, or for H005 when the version is anything other than H003. The signature value is left as
 * the literal text #SignatureValue#. The inLineB64 flag selects CustomPrintWriter instead of
 * PrintWriter, and it is passed to every Base64 encoding call.
 */
package mvc.obj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import mvc.obj.ebics.Ebics_Version;
import mvc.utils.CustomPrintWriter;
import mvc.utils.Ebics_UtilityHash;
import mvc.utils.Ebics_UtilityIO;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_ReponseDownload  {

	Logger logger = Ebics_Config.GetLogger();
	
	Ebics_Config config;

	String TransactionID;

	protected Ebics_Version _ebicsVersion;
	protected String _orderID = null;

	/**
	 * This flag is used twice: to choose the writer class and as the second argument of each
	 * EncoderBase64 call.
	 */
	boolean inLineB64 = false;
	
	public Ebics_ReponseDownload(Ebics_Config config, boolean pInLineB64, String TransactionID, Ebics_Version versionEbics, String pOrderID) {
		this.config = config;
		this.TransactionID = TransactionID;
		this._ebicsVersion = versionEbics;
		this._orderID = pOrderID;
		this.inLineB64 = pInLineB64;
				
	}

	/**
	 * Writes in non-hash mode, so DigestValue is left empty. It returns null only when the file or
	 * writer cannot be opened. Failures during generation are logged inside
	 * GenFullStructureLastSeg, and the file name is still returned.
	 */
	public String FullStructureLastSeg(byte[] pForcedOrderData, PublicKey pubKeyEncClientBank, Ebics_DoubleByte DE, int numSegment, int NbSegment) {
		String nameFicHPBorderData = null;
		PrintWriter PW = null;

		nameFicHPBorderData = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");

		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderData));
			if (inLineB64) {
				PW = new CustomPrintWriter(out);
			} else {
				PW = new PrintWriter(out);
			}

			GenFullStructureLastSeg(PW, false, null, pForcedOrderData, pubKeyEncClientBank, DE, numSegment, NbSegment);

			return nameFicHPBorderData;

		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}

	/**
	 * Same as FullStructureLastSeg, except that hash mode is on, so the supplied Hash is written
	 * Base64-encoded into DigestValue.
	 */
	public String FullStructureLastSegRecep(byte[] Hash, byte[] pForcedOrderData, PublicKey pubKeyEncClientBank, Ebics_DoubleByte DE, int numSegment, int NbSegment) {
		PrintWriter PW = null;

		String nameFicHPBorderDataH = Ebics_UtilityIO.FileCreateTemp(config, ".hsh");

		try {
			OutputStream out = new FileOutputStream(new File(nameFicHPBorderDataH));
			if (inLineB64) {
				PW = new CustomPrintWriter(out);
			} else {
				PW = new PrintWriter(out);
			}

			GenFullStructureLastSeg(PW, true, Hash, pForcedOrderData, pubKeyEncClientBank, DE, numSegment, NbSegment);

			return nameFicHPBorderDataH;

		} catch (Exception e) {
			logger.log(Level.FATAL,e);
			return null;
		}
	}

	/**
	 * The caller passes in an open writer, and this method closes it after the closing tag.
	 * Closing flushes the text to the underlying file stream.
	 */
	public void GenFullStructureLastSeg(PrintWriter PW, boolean hashMode, byte[] Hash, byte[] pForcedOrderData, PublicKey pubKeyEncClientBank, Ebics_DoubleByte DE, int numSegment, int NbSegment) {
		try {

			PW.println("<ebicsResponse ");
			// Only H003 is tested for; every other Ebics_Version gets the H005 namespace, schema
			// location and Version attribute.
			if (this._ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				PW.println("xmlns=\"http://www.ebics.org/H003\" ");
			}else {
				PW.println("xmlns=\"urn:org:ebics:H005\" ");
			}
			PW.println("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" ");
			PW.println("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
			if (this._ebicsVersion == Ebics_Version.ebicsVersion_H003) {
				PW.println("xsi:schemaLocation=\"http://www.ebics.org/H003 http://www.ebics.org/H003/ebics_response.xsd\" ");
				PW.println("Version=\"H003\" Revision=\"1\">");
			}else {
				PW.println("xsi:schemaLocation=\"urn:org:ebics:H005 ebics_response_H005.xsd\" ");
				PW.println("Version=\"H005\" Revision=\"1\">");
			}

			PW.println("<header authenticate=\"true\">");
			PW.println("<static>");
			PW.println("<TransactionID>" + TransactionID + "</TransactionID>");
			PW.println("<NumSegments>" + NbSegment + "</NumSegments>");
			PW.println("</static>");
			PW.println("<mutable>");

			PW.println("<TransactionPhase>Initialisation</TransactionPhase>");

			// lastSegment is true only when the segment number equals the segment count: 3 of 3
			// gives true, 2 of 3 gives false.
			if (NbSegment == numSegment) {
				PW.println("<SegmentNumber lastSegment=\"true\">" + numSegment + "</SegmentNumber>");
			} else {
				PW.println("<SegmentNumber lastSegment=\"false\">" + numSegment + "</SegmentNumber>");
			}
			
			// OrderID is omitted when it is null or empty.
			if (_orderID != null && !_orderID.isEmpty())
				PW.println("<OrderID>" + _orderID + "</OrderID>");				
			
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
			PW.print("<ds:DigestValue>");
			// Outside hash mode, the element is written with no content.
			if (hashMode) {
				PW.print(Ebics_UtilityXML.EncoderBase64(Hash, inLineB64));
			}
			PW.println("</ds:DigestValue>");
			PW.println("</ds:Reference>");
			PW.println("</ds:SignedInfo>");
			// The signature is not computed here; the placeholder text is written in its place.
			PW.println("<ds:SignatureValue>#SignatureValue#");
			PW.println("</ds:SignatureValue>");
			PW.println("</AuthSignature>");
			PW.println("<body>");
			PW.println("<DataTransfer>");

			PW.println("<DataEncryptionInfo authenticate=\"true\">");
			PW.print("<EncryptionPubKeyDigest Version=\"E002\" Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\">");
			// The digest of the client's encryption key is computed by Ebics_UtilityHash and
			// Base64-encoded. A key that is not an RSAPublicKey fails the cast, and the exception
			// is logged by the catch below.
			PW.print(Ebics_UtilityXML.EncoderBase64(Ebics_UtilityHash.getHash(((RSAPublicKey) pubKeyEncClientBank)), inLineB64));
			PW.println("</EncryptionPubKeyDigest>");
			PW.print("<TransactionKey>");
			PW.print(Ebics_UtilityXML.EncoderBase64(DE.transactionKey, inLineB64));
			PW.println("</TransactionKey>");
			PW.println("</DataEncryptionInfo>");

			PW.print("<OrderData>");
			// Forced order data is written as-is, converted to text with the platform default
			// charset and not Base64-encoded. Otherwise DE.OrderData is Base64-encoded.
			if (pForcedOrderData != null) {
				PW.print(new String(pForcedOrderData));
			} else {
				PW.print(Ebics_UtilityXML.EncoderBase64(DE.OrderData, inLineB64));
			}
			PW.println("</OrderData>");

			PW.println("</DataTransfer>");
			PW.println("<ReturnCode authenticate=\"true\">000000</ReturnCode>");
			PW.println("</body>");
			PW.println("</ebicsResponse>");

			PW.close();
		} catch (Exception e) {
			logger.log(Level.FATAL,e);
		}
	}
}
