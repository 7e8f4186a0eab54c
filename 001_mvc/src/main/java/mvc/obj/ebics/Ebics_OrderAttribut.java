/*
 * Represents an order attribute code whose first and third characters carry its meaning. The five
 * shared constants cover the listed codes, and GetInstance maps text to them.
 */
package mvc.obj.ebics;

public class Ebics_OrderAttribut {
	
	private String ValueAttribut = "";
	
	public Ebics_OrderAttribut(String Value){
		ValueAttribut=Value;
	}
	
	/**
	 * Reads the third character, so the value needs at least three characters: "DZHNN" gives true
	 * and "DZNNN" gives false.
	 */
	public boolean isEncrypted(){
		return ValueAttribut.charAt(2)=='H';
	}
	
	/**
	 * The first character selects the signature kind tested here and in the next two methods, so
	 * at most one of the three returns true for a given value.
	 */
	public boolean isSignedTransPort(){
		return ValueAttribut.charAt(0)=='D';
	}
	
	public boolean isSignedES(){
		return ValueAttribut.charAt(0)=='O';
	}
	
	public boolean isSignedBankES(){
		return ValueAttribut.charAt(0)=='U';
	}
	
	/**
	 * Case-insensitive lookup that returns the shared instance, so "ozhnn" yields OZHNN. Any other
	 * text yields null.
	 */
	public static Ebics_OrderAttribut GetInstance(String Value){
		if (Value.equalsIgnoreCase(Ebics_OrderAttribut.DZNNN.getValue())){
			return Ebics_OrderAttribut.DZNNN;
		}else if (Value.equalsIgnoreCase(Ebics_OrderAttribut.DZHNN.getValue())){
			return Ebics_OrderAttribut.DZHNN;
		}else if (Value.equalsIgnoreCase(Ebics_OrderAttribut.OZHNN.getValue())){
			return Ebics_OrderAttribut.OZHNN;
		}else if (Value.equalsIgnoreCase(Ebics_OrderAttribut.OZNNN.getValue())){
			return Ebics_OrderAttribut.OZNNN;
		}else if (Value.equalsIgnoreCase(Ebics_OrderAttribut.UZHNN.getValue())){
			return Ebics_OrderAttribut.UZHNN;
		}else{
			return null;
		}
	}
	
	public String getValue(){
		return this.ValueAttribut;
	}
	
	public static final Ebics_OrderAttribut DZNNN = new Ebics_OrderAttribut("DZNNN");
	public static final Ebics_OrderAttribut DZHNN = new Ebics_OrderAttribut("DZHNN");
	public static final Ebics_OrderAttribut OZHNN = new Ebics_OrderAttribut("OZHNN");
	public static final Ebics_OrderAttribut OZNNN = new Ebics_OrderAttribut("OZNNN");
	public static final Ebics_OrderAttribut UZHNN = new Ebics_OrderAttribut("UZHNN");

}
