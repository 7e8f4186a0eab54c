/*
 * Reads a bracketed list of certificate-authority entries, then checks an X509 certificate against
 * the entry for its issuer. check takes the issuer's CN, or else O, or else OU, and rejects
 * issuers that Ebics_ConfigAC does not authorise. It then picks the first entry with that name, or
 * else the first entry with an empty name. checkCertif loads the check class for that entry's
 * protocol by reflection and returns its X509CheckStatus code.
 */
package dallavio.x509;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_ConfigAC;

import org.bouncycastle.asn1.x509.X509Name;
import org.slf4j.LoggerFactory;

public class X509CheckManager
{
	/**
	 * One configured entry: the issuer name to match, the protocol that picks the check class, and
	 * the string handed to that class.
	 */
	class VerifElement
	{
		public String name;		
		public String access;
		public String accessString;
		
		/**
		 * Parts missing from the ';'-separated text stay empty and extra parts are ignored, so
		 * "CA1;OCSP" gives accessString "".
		 */
		public VerifElement(String fullaccess){
			name = "";
			access = "";
			accessString = "";
			final String[] sub = fullaccess.split(";");
			if (sub.length > 0)
				name = sub[0].trim();
			if (sub.length > 1)
				access = sub[1].trim();
			if (sub.length > 2)
				accessString = sub[2].trim();
		}
		
		public VerifElement(String name, String access, String accessString){
			this.name = name;
			this.access = access;
			this.accessString = accessString;
		}
		
	}
	
	/**
	 * Kept in insertion order, which matters because check uses the first matching entry.
	 */
	private ArrayList<VerifElement> _servers;

	public static String OCSP = "OCSP";
	public static String CRL = "CRL";
	
	public X509CheckManager(){
		super();
		_servers = new ArrayList();
	}

	/**
	 * Example: "[CA1;OCSP;u1][;CRL;u2]" becomes entry CA1/OCSP/u1 and entry ""/CRL/u2, and that
	 * empty name makes the second entry the default.
	 */
	public X509CheckManager(String access){
		super();
		_servers = new ArrayList();
		// A null list leaves no entries, so check returns -1 for every authorised issuer.
		if (access == null){
			// non defini
			return;
		}
		String serv = access.replace("\n", "");
		serv = serv.replace("\r", "");
		serv = serv.replace('[', ' ');
		final String[] servers = serv.split("]");
		for (int i = 0; i < servers.length; i++){
			_servers.add(new VerifElement(servers[i].trim()));
		}
	}
	
	/**
	 * Returns false, leaving the existing entry and its access string unchanged, when the same
	 * name and protocol are already listed.
	 */
	public boolean addServer(String protocole, String CAname, String serverAccess){
		for (int i = 0; i < _servers.size(); i++){
			final VerifElement in = _servers.get(i);
			if (in.name.compareTo(CAname) == 0){
				if (in.access.compareTo(protocole) == 0){
					return false;
				}
			}
		}
		_servers.add(new VerifElement(CAname, protocole, serverAccess));
		return true;
	}
	
	public int check(X509Certificate certificat, Ebics_Config _pConfig) throws X509CheckException {
		// The issuer label is the first CN value, or else the first O value, or else the first OU
		// value.
		final X509Name issuerInfo = new X509Name(certificat.getIssuerDN().getName());		
		String certificatAC = null;
		if (0 < issuerInfo.getValues(X509Name.CN).size())
		{
			certificatAC = (String) issuerInfo.getValues(X509Name.CN).get(0);
		}
		else if (0 < issuerInfo.getValues(X509Name.O).size())
		{
			certificatAC = (String) issuerInfo.getValues(X509Name.O).get(0);
		}
		else if (0 < issuerInfo.getValues(X509Name.OU).size())
		{
			certificatAC = (String) issuerInfo.getValues(X509Name.OU).get(0);
		}
		if (certificatAC == null)
		{
			return X509CheckStatus.UNKNOWN;
		}
		else
		{
			final Ebics_ConfigAC validAC = new Ebics_ConfigAC(_pConfig);
			if (!validAC.isAuthorised(certificatAC))
			{
				return X509CheckStatus.UNKNOWN;
			}
		}
		// The name must match exactly and case-sensitively, and the protocol plays no part, so
		// only the first entry for an issuer is ever used.
		for (int i = 0; i < _servers.size(); i++){
			final VerifElement in = _servers.get(i);
			if (in.name.compareTo(certificatAC) == 0){
				return checkCertif(in.access, in.accessString, certificat, _pConfig);	
			}
		}
		// rechercher la valeur par defaut
		for (VerifElement defIn: _servers){
			if (defIn.name.length() == 0){
				Ebics_Config.GetLogger().info("CtrCrl:"+defIn.access+"/"+defIn.accessString);
				return checkCertif(defIn.access, defIn.accessString, certificat, _pConfig);
			}
		}
		
		// -1 is the same value as X509CheckStatus.ERROR.
		return -1;
	}
	
	private int checkCertif(String access, String url, X509Certificate cert, Ebics_Config _pConfig) throws X509CheckException
	{
		trace("Check: "+access+", "+url);
		Class<?> cls = null;
		X509Check check = null;
		// Example: access "ocsp" loads dallavio.x509.OCSPCheck.
		final String classname = "dallavio.x509."+access.toUpperCase()+"Check";
		trace(" dynclass = "+classname);
		try
		{
			cls = Class.forName(classname);
			if (cls != null)
			{
				// The check class needs a public constructor that takes a single String.
				final Constructor constructeur =  cls.getConstructor(Class.forName("java.lang.String"));
				check = (X509Check) constructeur.newInstance(new Object[] {url});
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (InstantiationException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (IllegalAccessException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (SecurityException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (NoSuchMethodException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (IllegalArgumentException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		catch (InvocationTargetException e)
		{
			throw new X509CheckException(X509CheckStatus.ERROR,e.toString());
		}
		if (check == null)
		{
			return X509CheckStatus.ERROR;
		}
		check.serverAccess = url;
		// Failures inside the check are logged and returned as ERROR, while reflection failures
		// above are thrown to the caller.
		try {
			return check.check(cert,_pConfig.getCbnCode());
		}
		catch (X509CheckException e) {
			Ebics_Config.GetLogger().error(e.errorCode+" - "+e.getMessage());
			return X509CheckStatus.ERROR;
		}
	}
	
	public void display(){
		trace("Servers:");
		for (int i = 0; i < _servers.size(); i++){
			final VerifElement in = _servers.get(i);
			trace("   "+in.name+"  "+in.access+"="+in.accessString);
		}
	}
	
	private void trace(String text)
	{
		LoggerFactory.getLogger(this.getClass().getName()).info("["+this.getClass().getName()+"] "+text);
	}

	private void error(String text)
	{
		LoggerFactory.getLogger(this.getClass().getName()).error("err: "+text);
	}

}
