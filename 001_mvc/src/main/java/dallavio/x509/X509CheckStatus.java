/*
 * Holds the integer result codes of certificate checks, with negative one for ERROR, and toString
 * labels any other value as "<n>-???".
 */
package dallavio.x509;

public class X509CheckStatus
{
	public static  final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;
	public static final int ERROR = -1;
	public X509CheckStatus(){
		super();

	}
	
	public static String toString(int status){
		switch (status){
		case ERROR: return "ERROR";
		case UNKNOWN: return "UNKNOWN";
		case GOOD: return "GOOD";
		case REVOKED : return "REVOKED";
		default: return ""+status+"-???";
		}
	}

}
