package mvc.message;

import mvc.obj.ebics.Ebics_Version;

/**
 * Modèles des réponses EBICS du serveur, par nom et par version du protocole.
 * Les valeurs "#NOM#" sont remplies par set() ; getText() rend le document (sans déclaration XML).
 *
 * Noms : HEV, KeyMgnt, KeyMgntData, ERROR_2 (erreur signée), ERROR_BANK (code métier signé), Error (erreur générique).
 */
public class Ebics_Response {

	private static final String NS_H000 = "http://www.ebics.org/H000";
	private static final String NS_H003 = "http://www.ebics.org/H003";
	private static final String NS_H004 = "urn:org:ebics:H004";
	private static final String NS_H005 = "urn:org:ebics:H005";

	/**
	 * #VERSION_NUMBER# takes raw XML elements. For an unsigned H000 error it is replaced with
	 * nothing.
	 */
	private static final String HEV =
		"<ebicsHEVResponse xmlns=\"" + NS_H000 + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + NS_H000 + " ebics_hev.xsd\">\n"
		+ "<SystemReturnCode>\n<ReturnCode>#RETURN_CODE#</ReturnCode>\n<ReportText>#REPORT_TEXT#</ReportText>\n</SystemReturnCode>\n"
		+ "#VERSION_NUMBER#\n</ebicsHEVResponse>\n";

	private static final String KEYMGNT_HEADER =
		"<ebicsKeyManagementResponse xmlns=\"#NS#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"#VERSION#\" Revision=\"1\">\n"
		+ "<header authenticate=\"true\">\n<static/>\n<mutable>\n<ReturnCode>#RETURN_CODE#</ReturnCode>\n<ReportText>#REPORT_TEXT#</ReportText>\n</mutable>\n</header>\n";

	/**
	 * The header and body ReturnCode both use #RETURN_CODE#, so one set() fills both.
	 */
	private static final String KEYMGNT = KEYMGNT_HEADER
		+ "<body>\n<ReturnCode authenticate=\"true\">#RETURN_CODE#</ReturnCode>\n</body>\n</ebicsKeyManagementResponse>\n";

	private static final String KEYMGNT_DATA = KEYMGNT_HEADER
		+ "<body>\n<DataTransfer>\n<DataEncryptionInfo authenticate=\"true\">\n"
		+ "<EncryptionPubKeyDigest Version=\"E002\" Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\">#DIGEST#</EncryptionPubKeyDigest>\n"
		+ "<TransactionKey>#TRANSACTION_KEY#</TransactionKey>\n</DataEncryptionInfo>\n"
		+ "<OrderData>#ORDER_DATA#</OrderData>\n</DataTransfer>\n"
		+ "<ReturnCode authenticate=\"true\">#RETURN_CODE#</ReturnCode>\n</body>\n</ebicsKeyManagementResponse>\n";

	private static final String SIGNED_HEADER =
		"<ebicsResponse xmlns=\"#NS#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Version=\"#VERSION#\" Revision=\"1\">\n"
		+ "<header authenticate=\"true\">\n<static>\n<TransactionID>#TRANSACTION_ID#</TransactionID>\n</static>\n"
		+ "<mutable>\n<TransactionPhase>Initialisation</TransactionPhase>\n<ReturnCode>#RETURN_CODE#</ReturnCode>\n<ReportText>#REPORT_TEXT#</ReportText>\n</mutable>\n</header>\n"
		+ "<AuthSignature>\n<ds:SignedInfo>\n"
		+ "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n"
		+ "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>\n"
		+ "<ds:Reference URI=\"#xpointer(//*[@authenticate='true'])\">\n"
		+ "<ds:Transforms>\n<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>\n</ds:Transforms>\n"
		+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n"
		+ "<ds:DigestValue>#DIGEST_VALUE#</ds:DigestValue>\n</ds:Reference>\n</ds:SignedInfo>\n"
		+ "<ds:SignatureValue>#SIGNATURE#</ds:SignatureValue>\n</AuthSignature>\n";

	private static final String ERROR_2 = SIGNED_HEADER
		+ "<body>\n<ReturnCode authenticate=\"true\">#RETURN_CODE#</ReturnCode>\n</body>\n</ebicsResponse>\n";

	/**
	 * Same as ERROR_2, except the body code comes from #BANK_CODE#, separate from the header
	 * #RETURN_CODE#.
	 */
	private static final String ERROR_BANK = SIGNED_HEADER
		+ "<body>\n<ReturnCode authenticate=\"true\">#BANK_CODE#</ReturnCode>\n</body>\n</ebicsResponse>\n";

	private final boolean _b64Linearize;
	private String _text;

	/**
	 * @param b64Linearize réponse sur une seule ligne (base64 en ligne)
	 * @param version version du protocole de la requête
	 * @param name nom du modèle
	 */
	public Ebics_Response(boolean b64Linearize, Ebics_Version version, String name) {
		_b64Linearize = b64Linearize;
		// A null version is treated as H003.
		String v = (version != null) ? version.getVersion() : "H003";
		switch (name) {
		case "HEV":
			_text = HEV;
			break;
		case "KeyMgnt":
			// Key management answers an H004 request in H004. Signed responses answer it in H005.
			_text = forVersion(KEYMGNT, v, true);
			break;
		case "KeyMgntData":
			_text = forVersion(KEYMGNT_DATA, v, true);
			break;
		case "ERROR_2":
			_text = forVersion(ERROR_2, v, false);
			break;
		case "ERROR_BANK":
			_text = forVersion(ERROR_BANK, v, false);
			break;
		default: // Error : réponse d'erreur non signée
			// An unknown name gives an unsigned error: the HEV form with no version list for H000,
			// otherwise the KeyMgnt form.
			_text = "H000".equals(v) ? HEV.replace("#VERSION_NUMBER#", "") : forVersion(KEYMGNT, v, true);
			break;
		}
	}

	/**
	 * Réponse à partir d'un modèle complet.
	 * @param b64Linearize réponse sur une seule ligne (base64 en ligne)
	 * @param template texte du modèle
	 * @param index inutilisé (-1)
	 */
	public Ebics_Response(boolean b64Linearize, String template, int index) {
		_b64Linearize = b64Linearize;
		_text = template;
	}

	/**
	 * Espace de noms et version du modèle ; une réponse signée est en H003 ou en H005
	 * (la signature du serveur ne connaît que ces deux espaces de noms).
	 */
	private static String forVersion(String template, String version, boolean keepH004) {
		String v;
		String ns;
		if ("H005".equals(version)) {
			v = "H005";
			ns = NS_H005;
		} else if ("H004".equals(version)) {
			// With keepH004 false, H004 becomes H005. Null or any unknown version becomes H003.
			v = keepH004 ? "H004" : "H005";
			ns = keepH004 ? NS_H004 : NS_H005;
		} else {
			v = "H003";
			ns = NS_H003;
		}
		// Only #NS# and #VERSION# are filled here. The other placeholders are left for set().
		return template.replace("#NS#", ns).replace("#VERSION#", v);
	}

	/** Remplace toutes les occurrences de #name# (une valeur nulle donne un texte vide) */
	public void set(String name, String value) {
		// The replacement is literal and not escaped. A placeholder never set stays in the text as
		// #NAME#.
		_text = _text.replace("#" + name + "#", (value != null) ? value : "");
	}

	public String getText() {
		// Every CR and LF is removed, including those inside values set earlier.
		return _b64Linearize ? _text.replace("\r", "").replace("\n", "") : _text;
	}
}
