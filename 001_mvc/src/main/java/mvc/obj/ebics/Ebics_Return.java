/*
 * Holds the catalogue of EBICS return codes, each pairing a six-digit code string with a report
 * text that begins with the bracketed symbolic name. Every constant is built through add(), which
 * also registers it in the static map _codes under its code. getEbics_Return looks a code up in
 * that map and returns the registered instance. The public constructor instead copies a known
 * code's two fields into a fresh object. toString joins code and text with one space, so OK prints
 * as "000000 [EBICS_OK] OK".
 */
package mvc.obj.ebics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Code retour EBICS (ReturnCode) et son texte (ReportText), tels que définis
 * par la spécification EBICS (annexe 1 : codes retour techniques et métier).
 * Les codes connus sont des instances uniques : on peut les comparer par ==.
 */
public class Ebics_Return {

	/**
	 * These are compile-time string constants, so callers can pass raw codes without an instance,
	 * as the response tests do when setting RETURN_CODE. OK and INVALID_HOST_ID are registered
	 * under these same values.
	 */
	public static final String EBICS_OK = "000000";
	public static final String EBICS_INVALID_HOST_ID = "091011";

	/**
	 * This map must stay declared before the first add() call. Static fields are initialised in
	 * textual order, so a map declared after the constants would still be null when add() runs,
	 * and class initialisation would fail. LinkedHashMap accepts a null key, so looking up null
	 * simply misses.
	 */
	private static final Map<String, Ebics_Return> _codes = new LinkedHashMap<String, Ebics_Return>();

	// codes techniques
	public static final Ebics_Return OK = add(EBICS_OK, "[EBICS_OK] OK");
	/**
	 * Each add() both creates the constant and registers it, so getEbics_Return and the public
	 * constructor only recognise a code that has a line here. A code string registered twice would
	 * leave the map pointing at the later instance, while the earlier constant keeps its own
	 * object.
	 */
	public static final Ebics_Return DOWNLOAD_POSTPROCESS_DONE = add("011000", "[EBICS_DOWNLOAD_POSTPROCESS_DONE] Positive acknowledgement received");
	public static final Ebics_Return DOWNLOAD_POSTPROCESS_SKIPPED = add("011001", "[EBICS_DOWNLOAD_POSTPROCESS_SKIPPED] Negative acknowledgement received");
	public static final Ebics_Return TX_SEGMENT_NUMBER_UNDERRUN = add("011101", "[EBICS_TX_SEGMENT_NUMBER_UNDERRUN] Segment number not reached");
	public static final Ebics_Return ORDER_PARAMS_IGNORED = add("031001", "[EBICS_ORDER_PARAMS_IGNORED] Unknown order parameters are ignored");
	public static final Ebics_Return AUTHENTICATION_FAILED = add("061001", "[EBICS_AUTHENTICATION_FAILED] Authentication signature error");
	public static final Ebics_Return INVALID_REQUEST = add("061002", "[EBICS_INVALID_REQUEST] Message not EBICS-conformant");
	public static final Ebics_Return INTERNAL_ERROR = add("061099", "[EBICS_INTERNAL_ERROR] Internal EBICS error");
	public static final Ebics_Return TX_RECOVERY_SYNC = add("061101", "[EBICS_TX_RECOVERY_SYNC] Synchronisation necessary");
	public static final Ebics_Return INVALID_USER_OR_USER_STATE = add("091002", "[EBICS_INVALID_USER_OR_USER_STATE] Subscriber unknown or subscriber state inadmissible");
	public static final Ebics_Return USER_UNKNOWN = add("091003", "[EBICS_USER_UNKNOWN] Subscriber unknown");
	public static final Ebics_Return INVALID_USER_STATE = add("091004", "[EBICS_INVALID_USER_STATE] Subscriber state unknown");
	public static final Ebics_Return INVALID_ORDER_TYPE = add("091005", "[EBICS_INVALID_ORDER_TYPE] Order type inadmissible");
	public static final Ebics_Return UNSUPPORTED_ORDER_TYPE = add("091006", "[EBICS_UNSUPPORTED_ORDER_TYPE] Order type not supported");
	public static final Ebics_Return DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED = add("091007", "[EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED] Subscriber possesses no authorisation of signature for the referenced order in the VEU administration");
	public static final Ebics_Return BANK_PUBKEY_UPDATE_REQUIRED = add("091008", "[EBICS_BANK_PUBKEY_UPDATE_REQUIRED] Bank key invalid");
	public static final Ebics_Return SEGMENT_SIZE_EXCEEDED = add("091009", "[EBICS_SEGMENT_SIZE_EXCEEDED] Segment size exceeded");
	public static final Ebics_Return INVALID_XML = add("091010", "[EBICS_INVALID_XML] XML invalid according to schema");
	/**
	 * Using the string constant rather than a literal keeps the registered key and
	 * EBICS_INVALID_HOST_ID identical, so a lookup of that constant always resolves to this
	 * instance.
	 */
	public static final Ebics_Return INVALID_HOST_ID = add(EBICS_INVALID_HOST_ID, "[EBICS_INVALID_HOST_ID] Invalid HostID");
	public static final Ebics_Return TX_UNKNOWN_TXID = add("091101", "[EBICS_TX_UNKNOWN_TXID] Transaction ID invalid");
	public static final Ebics_Return TX_ABORT = add("091102", "[EBICS_TX_ABORT] Transaction cancelled");
	public static final Ebics_Return TX_MESSAGE_REPLAY = add("091103", "[EBICS_TX_MESSAGE_REPLAY] Suspected Message replay (wrong time/time zone or nonce error)");
	public static final Ebics_Return TX_SEGMENT_NUMBER_EXCEEDED = add("091104", "[EBICS_TX_SEGMENT_NUMBER_EXCEEDED] Segment number exceeded");
	public static final Ebics_Return INVALID_ORDER_PARAMS = add("091112", "[EBICS_INVALID_ORDER_PARAMS] Invalid order parameters");
	public static final Ebics_Return INVALID_REQUEST_CONTENT = add("091113", "[EBICS_INVALID_REQUEST_CONTENT] Message content semantically not compliant to EBICS");
	public static final Ebics_Return MAX_ORDER_DATA_SIZE_EXCEEDED = add("091117", "[EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED] The bank system does not support the requested order size");
	public static final Ebics_Return MAX_SEGMENTS_EXCEEDED = add("091118", "[EBICS_MAX_SEGMENTS_EXCEEDED] Submitted number of segments for upload is too high");
	public static final Ebics_Return MAX_TRANSACTIONS_EXCEEDED = add("091119", "[EBICS_MAX_TRANSACTIONS_EXCEEDED] Maximum number of parallel transactions per customer is exceeded");
	public static final Ebics_Return PARTNER_ID_MISMATCH = add("091120", "[EBICS_PARTNER_ID_MISMATCH] The partner ID of the ES file is not identical to the partner ID of the submitter");
	public static final Ebics_Return INCOMPATIBLE_ORDER_ATTRIBUTE = add("091121", "[EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE] The specified order attribute is not compatible with the order in the bank system");

	// codes métier
	public static final Ebics_Return NO_ONLINE_CHECKS = add("011301", "[EBICS_NO_ONLINE_CHECKS] Optional preliminary verification is not supported by the bank system");
	/**
	 * Business codes go into the same map as the technical ones, so one lookup covers both groups;
	 * nothing in the class records which group a code belongs to.
	 */
	public static final Ebics_Return AUTHORISATION_ORDER_TYPE_FAILED = add("090003", "[EBICS_AUTHORISATION_ORDER_TYPE_FAILED] Subscriber is not entitled to submit orders of the selected order type");
	public static final Ebics_Return INVALID_ORDER_DATA_FORMAT = add("090004", "[EBICS_INVALID_ORDER_DATA_FORMAT] Contents of order data do not match the order type");
	public static final Ebics_Return NO_DOWNLOAD_DATA_AVAILABLE = add("090005", "[EBICS_NO_DOWNLOAD_DATA_AVAILABLE] No data are available at present for the selected download order type");
	public static final Ebics_Return UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE = add("090006", "[EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE] The bank system does not support the selected order request for the concrete business transaction");
	public static final Ebics_Return RECOVERY_NOT_SUPPORTED = add("091105", "[EBICS_RECOVERY_NOT_SUPPORTED] Recovery not supported");
	public static final Ebics_Return INVALID_SIGNATURE_FILE_FORMAT = add("091111", "[EBICS_INVALID_SIGNATURE_FILE_FORMAT] The submitted ES files do not comply with the defined format");
	public static final Ebics_Return ORDERID_UNKNOWN = add("091114", "[EBICS_ORDERID_UNKNOWN] Upon verification, the bank finds that the order is not located in the VEU processing system");
	public static final Ebics_Return ORDERID_ALREADY_EXISTS = add("091115", "[EBICS_ORDERID_ALREADY_EXISTS] The submitted order number already exists");
	public static final Ebics_Return PROCESSING_ERROR = add("091116", "[EBICS_PROCESSING_ERROR] Upon verification, the bank finds that the order could not be processed");
	public static final Ebics_Return KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE = add("091201", "[EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE] The algorithm version of the bank-technical signature key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION = add("091202", "[EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION] The algorithm version of the authentication key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION = add("091203", "[EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION] The algorithm version of the encryption key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_KEYLENGTH_ERROR_SIGNATURE = add("091204", "[EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE] The key length of the bank-technical signature key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION = add("091205", "[EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION] The key length of the authentication key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION = add("091206", "[EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION] The key length of the encryption key is not supported by the financial institution");
	public static final Ebics_Return KEYMGMT_NO_X509_SUPPORT = add("091207", "[EBICS_KEYMGMT_NO_X509_SUPPORT] The bank system does not support the evaluation of X.509 data");
	public static final Ebics_Return X509_CERTIFICATE_EXPIRED = add("091208", "[EBICS_X509_CERTIFICATE_EXPIRED] Certificate is not valid because it has expired");
	public static final Ebics_Return X509_CERTIFICATE_NOT_VALID_YET = add("091209", "[EBICS_X509_CERTIFICATE_NOT_VALID_YET] Certificate is not valid because it is not yet in effect");
	public static final Ebics_Return X509_WRONG_KEY_USAGE = add("091210", "[EBICS_X509_WRONG_KEY_USAGE] When verifying the certificate key usage, the bank system determines that the certificate is not issued for the current use");
	public static final Ebics_Return X509_WRONG_ALGORITHM = add("091211", "[EBICS_X509_WRONG_ALGORITHM] When verifying the certificate algorithm, the bank system determines that the certificate is not issued for the current use");
	/**
	 * Entries whose text reads "Reserved for future use" are registered like the others, so
	 * looking up their code returns the constant and its text.
	 */
	public static final Ebics_Return X509_INVALID_THUMBPRINT = add("091212", "[EBICS_X509_INVALID_THUMBPRINT] Reserved for future use");
	public static final Ebics_Return X509_CTL_INVALID = add("091213", "[EBICS_X509_CTL_INVALID] When verifying the certificate, the bank system determines that the certificate trust list (CTL) is not valid");
	public static final Ebics_Return X509_UNKNOWN_CERTIFICATE_AUTHORITY = add("091214", "[EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY] The chain cannot be verified due to an unknown certificate authority (CA)");
	public static final Ebics_Return X509_INVALID_POLICY = add("091215", "[EBICS_X509_INVALID_POLICY] Reserved for future use");
	public static final Ebics_Return X509_INVALID_BASIC_CONSTRAINTS = add("091216", "[EBICS_X509_INVALID_BASIC_CONSTRAINTS] Reserved for future use");
	public static final Ebics_Return ONLY_X509_SUPPORT = add("091217", "[EBICS_ONLY_X509_SUPPORT] The bank system only supports X.509 data");
	public static final Ebics_Return KEYMGMT_DUPLICATE_KEY = add("091218", "[EBICS_KEYMGMT_DUPLICATE_KEY] The key sent for authentication or encryption is the same as the signature key");
	public static final Ebics_Return CERTIFICATES_VALIDATION_ERROR = add("091219", "[EBICS_CERTIFICATES_VALIDATION_ERROR] The server is unable to match the certificate with the previously declared information automatically");
	public static final Ebics_Return SIGNATURE_VERIFICATION_FAILED = add("091301", "[EBICS_SIGNATURE_VERIFICATION_FAILED] Verification of the ES has failed");
	public static final Ebics_Return ACCOUNT_AUTHORISATION_FAILED = add("091302", "[EBICS_ACCOUNT_AUTHORISATION_FAILED] Preliminary verification of the account authorisation has failed");
	public static final Ebics_Return AMOUNT_CHECK_FAILED = add("091303", "[EBICS_AMOUNT_CHECK_FAILED] Preliminary verification of the account amount limit has failed");
	public static final Ebics_Return SIGNER_UNKNOWN = add("091304", "[EBICS_SIGNER_UNKNOWN] Signatory of the order is not a valid subscriber");
	public static final Ebics_Return INVALID_SIGNER_STATE = add("091305", "[EBICS_INVALID_SIGNER_STATE] The state of the signatory is not admissible");
	public static final Ebics_Return DUPLICATE_SIGNATURE = add("091306", "[EBICS_DUPLICATE_SIGNATURE] The signatory has already signed the order");

	/**
	 * Set once by either constructor. For a registered code it equals the map key; for an
	 * unregistered code it is whatever string the caller passed, null included.
	 */
	public String ReturnCode;
	/**
	 * This is the empty string, never null, for a code absent from _codes.
	 */
	public String ReportText;

	/**
	 * Being private, this constructor lets only add() pair a code with an arbitrary text; outside
	 * code can only obtain the registered text of a code.
	 */
	private Ebics_Return(String code, String text) {
		ReturnCode = code;
		ReportText = text;
	}

	/** Code retour à partir de sa valeur (le texte est celui de la spécification) */
	public Ebics_Return(String code) {
		// A new object is built even for a registered code, so the result matches a constant field
		// by field but is never == to it; use getEbics_Return when identity matters. For example,
		// new Ebics_Return("091010") carries the INVALID_XML text, while new
		// Ebics_Return("123456") carries an empty ReportText.
		Ebics_Return known = _codes.get(code);
		ReturnCode = (known != null) ? known.ReturnCode : code;
		ReportText = (known != null) ? known.ReportText : "";
	}

	/**
	 * This is called only from the static field initialisers above, in declaration order.
	 * Returning the instance lets each constant be declared and registered in one expression.
	 */
	private static Ebics_Return add(String code, String text) {
		Ebics_Return rtn = new Ebics_Return(code, text);
		_codes.put(code, rtn);
		return rtn;
	}

	/** Instance unique d'un code connu ; un code inconnu donne un code sans texte */
	public static Ebics_Return getEbics_Return(String code) {
		// A registered code returns the shared constant, so getEbics_Return("000000") == OK holds.
		// An unregistered code falls through to the public constructor and yields a new instance
		// each call, so two lookups of the same unknown code are not ==.
		Ebics_Return known = _codes.get(code);
		return (known != null) ? known : new Ebics_Return(code);
	}

	@Override
	public String toString() {
		// With an unregistered code the result ends in a single trailing space, for example
		// "123456 ", because ReportText is empty; a null ReturnCode prints as "null ".
		return ReturnCode + " " + ReportText;
	}
}
