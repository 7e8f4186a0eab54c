/*
 * Provides a console entry point that prints a start banner, builds one ProofPmf and prints an end
 * banner, all through trace.
 */
package com.dallavio.preuves.client;

public class ProofPmf 
{

    
    public static int       LastError = 0;

    
    
    /*******************************************************************************
     * Programme principal
     * 
     * @param args 
     */
    public static void main(String[] args) {
        trace(  "-------------------------------------------");
        trace(  "CedriPreuves: CLIENT");
        trace(  "-------------------------------------------");


        // The instance comes from the default constructor and no method is called on it, so the
        // banners are the only output.
        ProofPmf pmf = new ProofPmf();

        trace(  "-------------------------------------------");
        trace(  "CedriPreuves: CLIENT - That's All Folks !");
        trace(  "-------------------------------------------");
    }



    /*******************************************************************************
     * Traces dans console
     * 
     * @param txt NC
     */
    private static void trace(String txt) {
        // Every message goes to standard output with the PRF: prefix, so this class's console
        // lines can be told apart.
        System.out.println("PRF: " + txt);
    }

}
