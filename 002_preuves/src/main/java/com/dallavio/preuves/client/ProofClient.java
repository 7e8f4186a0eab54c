/*
 * Declares an empty public class in the client package, with no fields or methods.
 */
package com.dallavio.preuves.client;

public class ProofClient 
{
}
