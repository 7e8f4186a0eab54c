/*
 * Serialisable server-side name/value parameter built on the client parameter type.
 */
package com.dallavio.preuves.server;

import java.io.Serializable;

public class ProofParam extends com.dallavio.preuves.soap.ws.client.ProofParam implements Serializable {
	public ProofParam(String name, String value){
		this.name=name;
		this.value=value;
	}
}
