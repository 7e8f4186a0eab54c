/*
 * Holds one signature: the partner and user it belongs to, an optional version and raw signature
 * bytes, plus a certificate, type, algorithm and id set after construction. Both constructors set
 * the system id to an empty string.
 */
package mvc.entite.imp;

import java.util.Arrays;
import java.util.List;

import mvc.obj.ebics.Ebics_Cert;

public class Ebics_Signature {
	
	protected long _id;
	protected String _partnerID, _userID, _systemID;
	protected String _version;
	protected byte[] _data;
	protected Ebics_Cert _cert;
	protected String _type;
	protected String _algo;
        
	public
	Ebics_Signature(String partnerID, String userID)
	{
		this._partnerID = partnerID;
		this._userID = userID;
		this._version = null;
		this._data = null;
		this._systemID = "";
	}
	
	public
	Ebics_Signature(String partnerID, String userID, String version, byte[] data)
	{
		this._partnerID = partnerID;
		this._userID = userID;
		this._version = version;
		this._data = data;
		this._systemID = "";
	}
	
	public String getPartnerID() { return _partnerID; }

	public String getUserID() {	return _userID;	}

	public String getSystemID() { return _systemID; }

	public String getVersion() { return _version; }
	
	public byte[] getData() { return _data; }
	
	public void setCert(Ebics_Cert cert)
	{
		_cert = cert;
	}
	
	public Ebics_Cert getCert()
	{
		return _cert;
	}
	
	public void setType(String type)
	{
		_type = type;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public void setAlgo(String algo)
	{
		_algo = algo;
	}
	
	public String getAlgo()
	{
		return _algo;
	}
		
	public void setID(long id) 
	{
		_id = id;
	}
	
	public long getID()	
	{
		return _id;
	}

	// Est ce que cette signature est déjà envoyée
	public boolean AllReadySend(List<byte[]> viListSignatures) {
		for (byte[] signature : viListSignatures) {
			if (Arrays.equals(signature,this.getData())) {
				return true;
			}
		}
		return false;
	}
}
