/*
 * Holds one user's signature on a message: the signature bytes, the user and partner identifiers
 * and the signature version, each set and read through accessors with no checks.
 */
package mvc.obj;

/**
 * Signature d'un utilisateur attachée à un message (ced_ebics_signature).
 */
public class UserSignatureInfo {

	private byte[] _signature;
	private String _userID;
	private String _partnerID;
	private String _signatureVersion;

	public byte[] getSignature() {
		return _signature;
	}

	/**
	 * The array is stored as given, so later changes made by the caller show through getSignature.
	 */
	public void setSignature(byte[] signature) {
		_signature = signature;
	}

	public String getUserID() {
		return _userID;
	}

	public void setUserID(String userID) {
		_userID = userID;
	}

	public String getPartnerID() {
		return _partnerID;
	}

	public void setPartnerID(String partnerID) {
		_partnerID = partnerID;
	}

	public String getSignatureVersion() {
		return _signatureVersion;
	}

	public void setSignatureVersion(String signatureVersion) {
		_signatureVersion = signatureVersion;
	}
}
