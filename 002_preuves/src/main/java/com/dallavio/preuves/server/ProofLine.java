/*
 * Serialisable server-side subclass of the client proof line; the second constructor sets all
 * eight listed fields in one call.
 */
package com.dallavio.preuves.server;

import java.io.Serializable;

public class ProofLine extends com.dallavio.preuves.soap.ws.client.ProofLine implements Serializable {
	public ProofLine(){
		
	}
	
	public ProofLine(String date, String group, long id, String prot, String ref, String sign1, String sign2, String user) {
		this.date=date;
		this.group=group;
		this.id=id;
		this.prot=prot;
		this.ref=ref;
		this.sign1=sign1;
		this.sign2= sign2;
		this.user=user;
	}

	
}
