/*
 * Wraps an X509 certificate with short issuer and subject labels, and links certificates into an
 * issuer chain by matching those labels. Each label is the name's first CN, else its first O, else
 * its first OU, else empty. setChain keeps asking foundFather for the list entry whose subject
 * label equals the current issuer label.
 */
package mvc.utils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.x509.X509Name;

class  VerifyCert
{
	private X509Certificate _cert=null;

	private String _ACName;
	private String _DNName;
	private String _issuerAC;
	
	/**
	 * Issuers found by the last setChain call, nearest first; this certificate itself is not
	 * included.
	 */
	private ArrayList<VerifyCert> _chain;
	
	

	public VerifyCert(X509Certificate cert)
	{
		_cert=cert;
		
		_ACName	=getAC(_cert);
		_DNName =getDN(_cert);
		_issuerAC	= _cert.getIssuerX500Principal().getName();
	}

	private String getAC(X509Certificate cert)
	{
		String ssAC="";

		X509Name issuerInfo = new X509Name(cert.getIssuerDN().getName());
		
		if (issuerInfo.getValues(X509Name.CN).size()>0)
			ssAC=(String) issuerInfo.getValues(X509Name.CN).get(0);
		else
			if (issuerInfo.getValues(X509Name.O).size()>0)
				ssAC=(String) issuerInfo.getValues(X509Name.O).get(0);
			else
				if (issuerInfo.getValues(X509Name.OU).size()>0)
					ssAC=(String) issuerInfo.getValues(X509Name.OU).get(0);
		return ssAC;
	}

	private String getDN(X509Certificate cert)
	{
		String ssAC="";	
		X509Name subjectInfo = new X509Name(cert.getSubjectDN().getName());
		
		if (subjectInfo.getValues(X509Name.CN).size()>0)
			ssAC=(String) subjectInfo.getValues(X509Name.CN).get(0);
		else
			if (subjectInfo.getValues(X509Name.O).size()>0)
				ssAC=(String) subjectInfo.getValues(X509Name.O).get(0);
			else
				if (subjectInfo.getValues(X509Name.OU).size()>0)
					ssAC=(String) subjectInfo.getValues(X509Name.OU).get(0);
		return ssAC;
	}

	
	
	public String getSerial()
	{
		// Serial number as a decimal string.
		return ""+_cert.getSerialNumber();	
	}
	
	public String getIssuer()
	{
		return _cert.getIssuerX500Principal().toString();
	}
	
	
	public String getAC()
	{
		return _ACName;
	}
	public String getDN()
	{
		return _DNName;
	}

	
	public X509Certificate getCert()
	{
		return  _cert;
	}

	
	public PublicKey  getPublicKey()
	{
		return  _cert.getPublicKey();
	}
	
	
	public ArrayList<VerifyCert> setChain(ArrayList<VerifyCert> list)
	{
		_chain = new ArrayList<VerifyCert>();
				
		VerifyCert cert1 = this;
		VerifyCert cert2;
		
		// Stops when no issuer is found, when the walk returns to this certificate, or when an
		// issuer is already in the chain, so a cycle of labels cannot loop forever. Example: a
		// leaf issued by CA1, with a list holding CA1 (issuer Root) and a self-labelled Root,
		// gives [CA1, Root].
		while((cert2 = cert1.foundFather(list))!=null && cert2!=this && !_chain.contains(cert2))
		{
			_chain.add(cert2);
			cert1=cert2;
		}
		
		return _chain;
		
	}

	private VerifyCert foundFather(ArrayList<VerifyCert> list)
	{
		// Equal issuer and subject labels count as self-issued and end the chain; only labels are
		// compared, never signatures.
		if (_ACName.compareTo(_DNName)==0)
			return null;
		
		for (VerifyCert cert: list)
		{
			if (_ACName.compareTo( cert._DNName)==0)
				return cert ;
		}
		
		return null;
		
	}
 
	
	
}
