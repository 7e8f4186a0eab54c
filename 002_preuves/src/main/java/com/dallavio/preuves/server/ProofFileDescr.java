package com.dallavio.preuves.server;

import java.io.Serializable;
import java.util.Arrays;

public class ProofFileDescr extends com.dallavio.preuves.soap.ws.client.ProofFileDescr implements Serializable {
	public ProofFileDescr(){
		
	}
	public ProofFileDescr(com.dallavio.preuves.soap.ws.client.ProofFileDescr[] group, long id,
			String info, String MD5, String name, int order, long ref, long size, String type) {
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
