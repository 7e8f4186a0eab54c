/*
 * Serialisable server-side subclass of the client file descriptor, with constructors and a copy
 * method that fill its inherited fields.
 */
package com.dallavio.preuves.server;

import java.io.Serializable;
import java.util.Arrays;

public class ProofFileDescr extends com.dallavio.preuves.soap.ws.client.ProofFileDescr implements Serializable {
	public ProofFileDescr(){
		
	}
	public ProofFileDescr(String name, String type, int order, String info) {
		this.name=name;
		this.type=type;
		this.order=order;
		this.info=info;
	}
	@Override
	public ProofFileDescr clone() {
		// The copy is shallow: group refers to the same list as the original.
		ProofFileDescr copy = new ProofFileDescr(name, type, order, info);
		copy.date=date;
		copy.group=group;
		copy.id=id;
		copy.md5=md5;
		copy.ref=ref;
		copy.size=size;
		return copy;
	}
	public ProofFileDescr(com.dallavio.preuves.soap.ws.client.ProofFileDescr[] group, long id,
			String info, String MD5, String name, int order, long ref, long size, String type) {
		// Arrays.asList returns a fixed-size list backed by the array, so adding to or removing
		// from group fails, and writes to the array show through.
		this.group=Arrays.asList(group);
		this.id=id;
		this.info=info;
		this.md5=MD5;
		this.name=name;
		this.order=order;
		this.ref=ref;
		this.size=size;
		this.type=type;
	}
}
