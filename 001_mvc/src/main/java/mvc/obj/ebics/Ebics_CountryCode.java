/*
 * Holds a country code string and checks that it is exactly two uppercase ASCII letters.
 */
package mvc.obj.ebics;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Ebics_CountryCode implements Serializable {
	private String CountryCode;
	
	public Ebics_CountryCode(String pCountryCode){
		this.CountryCode = pCountryCode;
	}

	public String getCountryCode() {
		return CountryCode;
	}
	
	 private final Pattern PATTERN = Pattern.compile("[A-Z]{2,2}");
	 /**
	  * Pattern.matches tests the whole string, so "GB" passes while "gb" and "GBR" fail.
	  */
	 public boolean Check(){
	   return Pattern.matches(PATTERN.pattern(), this.CountryCode);
	 }
	 
	 
	 public static void main(String  [] arg){
		 Ebics_CountryCode code = new Ebics_CountryCode("GB");
		 System.out.println(code.Check());
	 }
	 
}
