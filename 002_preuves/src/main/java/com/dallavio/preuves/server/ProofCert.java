/*
 * Serialisable server-side subclass of the client certificate type, adding constructors that fill
 * its inherited fields in one call.
 */
package com.dallavio.preuves.server;

import java.io.Serializable;

public class ProofCert extends com.dallavio.preuves.soap.ws.client.ProofCert implements Serializable {
	public ProofCert(){
		
	}
	/**
	 * Sets only identity, key and validity fields; the subject and issuer fields are left unset
	 * here.
	 */
	public ProofCert(long id, String usage, String ref, String modulus, String exponent, String dateBegin, String dateEnd) {
		this.id=id;
		this.usage=usage;
		this.ref=ref;
		this.modulus=modulus;
		this.exponent=exponent;
		this.dateBegin=dateBegin;
		this.dateEnd=dateEnd;
	}
	/**
	 * Parameter order differs from the shorter constructor: id comes eighth here, not first.
	 */
	public ProofCert(String AC, String CN, String dateBegin, String dateEnd, String email, String exponent, String file, long id, String modulus, String OU, String ref, String serial, String usage) {
		this.ac=AC;
		this.cn=CN;
		this.dateBegin=dateBegin;
		this.dateEnd=dateEnd;
		this.email=email;
		this.exponent=exponent;
		this.file=file;
		this.id=id;
		this.modulus=modulus;
		this.ou=OU;
		this.ref=ref;
		this.serial=serial;
		this.usage=usage;
	}

}
