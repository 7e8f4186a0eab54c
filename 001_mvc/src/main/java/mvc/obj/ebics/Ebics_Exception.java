/*
 * Carries an EBICS error through the server. Each enumErrCode constant is bound to an Ebics_Return
 * entry, whose ReturnCode and ReportText supply the code and the default text for the client. Code
 * that fails throws this exception with a constant and an optional message. Callers read
 * getReturnCode to build the response and getMessage for its text, which falls back to the bound
 * ReportText when no message is set. setMessage can replace that text after the exception is
 * built.
 */
package mvc.obj.ebics;

/**
 * Exception levée sur une erreur de traitement EBICS : elle porte le code
 * retour EBICS renvoyé au client, un complément d'information et un message.
 */
public class Ebics_Exception extends Exception {

	private static final long serialVersionUID = 1L;

	/** Codes d'erreur EBICS et leur code retour */
	public enum enumErrCode {
		/**
		 * Each constant wraps the Ebics_Return of the same name without the EBICS_ prefix;
		 * EBICS_TX_ABORT, for example, wraps TX_ABORT. A new code needs its Ebics_Return entry
		 * first.
		 */
		EBICS_OK(Ebics_Return.OK),
		EBICS_TX_SEGMENT_NUMBER_UNDERRUN(Ebics_Return.TX_SEGMENT_NUMBER_UNDERRUN),
		EBICS_AUTHENTICATION_FAILED(Ebics_Return.AUTHENTICATION_FAILED),
		EBICS_INVALID_REQUEST(Ebics_Return.INVALID_REQUEST),
		EBICS_INTERNAL_ERROR(Ebics_Return.INTERNAL_ERROR),
		EBICS_INVALID_USER_OR_USER_STATE(Ebics_Return.INVALID_USER_OR_USER_STATE),
		EBICS_USER_UNKNOWN(Ebics_Return.USER_UNKNOWN),
		EBICS_INVALID_USER_STATE(Ebics_Return.INVALID_USER_STATE),
		EBICS_INVALID_ORDER_TYPE(Ebics_Return.INVALID_ORDER_TYPE),
		EBICS_UNSUPPORTED_ORDER_TYPE(Ebics_Return.UNSUPPORTED_ORDER_TYPE),
		EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED(Ebics_Return.DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED),
		EBICS_BANK_PUBKEY_UPDATE_REQUIRED(Ebics_Return.BANK_PUBKEY_UPDATE_REQUIRED),
		EBICS_SEGMENT_SIZE_EXCEEDED(Ebics_Return.SEGMENT_SIZE_EXCEEDED),
		EBICS_INVALID_XML(Ebics_Return.INVALID_XML),
		EBICS_INVALID_HOST_ID(Ebics_Return.INVALID_HOST_ID),
		EBICS_TX_UNKNOWN_TXID(Ebics_Return.TX_UNKNOWN_TXID),
		EBICS_TX_ABORT(Ebics_Return.TX_ABORT),
		EBICS_TX_MESSAGE_REPLAY(Ebics_Return.TX_MESSAGE_REPLAY),
		EBICS_TX_SEGMENT_NUMBER_EXCEEDED(Ebics_Return.TX_SEGMENT_NUMBER_EXCEEDED),
		EBICS_INVALID_ORDER_PARAMS(Ebics_Return.INVALID_ORDER_PARAMS),
		EBICS_INVALID_REQUEST_CONTENT(Ebics_Return.INVALID_REQUEST_CONTENT),
		EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED(Ebics_Return.MAX_ORDER_DATA_SIZE_EXCEEDED),
		EBICS_MAX_SEGMENTS_EXCEEDED(Ebics_Return.MAX_SEGMENTS_EXCEEDED),
		EBICS_PARTNER_ID_MISMATCH(Ebics_Return.PARTNER_ID_MISMATCH),
		EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE(Ebics_Return.INCOMPATIBLE_ORDER_ATTRIBUTE),
		EBICS_AUTHORISATION_ORDER_TYPE_FAILED(Ebics_Return.AUTHORISATION_ORDER_TYPE_FAILED),
		EBICS_INVALID_ORDER_DATA_FORMAT(Ebics_Return.INVALID_ORDER_DATA_FORMAT),
		EBICS_NO_DOWNLOAD_DATA_AVAILABLE(Ebics_Return.NO_DOWNLOAD_DATA_AVAILABLE),
		EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE(Ebics_Return.UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE),
		EBICS_ORDERID_UNKNOWN(Ebics_Return.ORDERID_UNKNOWN),
		EBICS_ORDERID_ALREADY_EXISTS(Ebics_Return.ORDERID_ALREADY_EXISTS),
		EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE(Ebics_Return.KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE),
		EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION(Ebics_Return.KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION),
		EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION(Ebics_Return.KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION),
		EBICS_X509_CERTIFICATE_EXPIRED(Ebics_Return.X509_CERTIFICATE_EXPIRED),
		EBICS_X509_CERTIFICATE_NOT_VALID_YET(Ebics_Return.X509_CERTIFICATE_NOT_VALID_YET),
		EBICS_X509_WRONG_KEY_USAGE(Ebics_Return.X509_WRONG_KEY_USAGE),
		EBICS_X509_WRONG_ALGORITHM(Ebics_Return.X509_WRONG_ALGORITHM),
		EBICS_X509_CTL_INVALID(Ebics_Return.X509_CTL_INVALID),
		EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY(Ebics_Return.X509_UNKNOWN_CERTIFICATE_AUTHORITY),
		EBICS_X509_INVALID_BASIC_CONSTRAINTS(Ebics_Return.X509_INVALID_BASIC_CONSTRAINTS),
		EBICS_ONLY_X509_SUPPORT(Ebics_Return.ONLY_X509_SUPPORT),
		EBICS_KEYMGMT_DUPLICATE_KEY(Ebics_Return.KEYMGMT_DUPLICATE_KEY),
		EBICS_CERTIFICATES_VALIDATION_ERROR(Ebics_Return.CERTIFICATES_VALIDATION_ERROR),
		EBICS_SIGNATURE_VERIFICATION_FAILED(Ebics_Return.SIGNATURE_VERIFICATION_FAILED),
		EBICS_SIGNER_UNKNOWN(Ebics_Return.SIGNER_UNKNOWN),
		EBICS_INVALID_SIGNER_STATE(Ebics_Return.INVALID_SIGNER_STATE),
		EBICS_DUPLICATE_SIGNATURE(Ebics_Return.DUPLICATE_SIGNATURE);

		private final Ebics_Return _return;

		enumErrCode(Ebics_Return rtn) {
			_return = rtn;
		}

		/** Code retour EBICS (6 chiffres) */
		public String getErrCode() {
			return _return.ReturnCode;
		}
	}

	private final enumErrCode _errCode;
	/**
	 * Kept apart from Throwable's own message so that setMessage can change what getMessage
	 * returns; the copy given to super keeps the constructor's value.
	 */
	private String _message;

	public Ebics_Exception(enumErrCode errCode) {
		// With no message, getMessage returns the ReportText of the code.
		this(errCode, null, null);
	}

	public Ebics_Exception(enumErrCode errCode, String message) {
		this(errCode, null, message);
	}

	/**
	 * @param errCode code d'erreur EBICS
	 * @param info complément (partenaire / utilisateur, ...)
	 * @param message texte de l'erreur
	 */
	public Ebics_Exception(enumErrCode errCode, String info, String message) {
		super(message);
		_errCode = errCode;
		_message = message;
	}

	public enumErrCode getExceptionErrCode() {
		return _errCode;
	}

	/** Code retour EBICS à renvoyer au client */
	public Ebics_Return getReturnCode() {
		// Reads the enum's private field directly, which is allowed because the enum is nested in
		// this class.
		return _errCode._return;
	}

	@Override
	public String getMessage() {
		// Example: new Ebics_Exception(EBICS_TX_ABORT) returns TX_ABORT's ReportText. With the
		// message "x" it returns "x", and a later setMessage(null) brings back the ReportText.
		return (_message != null) ? _message : _errCode._return.ReportText;
	}

	public void setMessage(String message) {
		_message = message;
	}
}
