/*
 * Holds a four-character order identifier, checks its format, and advances it to the next value in
 * sequence.
 */
package mvc.obj.ebics;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Ebics_OrderID implements Serializable {
	private static final long serialVersionUID = 1L;

	private String OrderID;

	public Ebics_OrderID(String orderID) {
		OrderID = orderID;
	}

	public String getOrderID() {
		return OrderID;
	}

	/**
	 * Counts like an odometer from the last character toward the second. '9' becomes 'A' and
	 * stops, 'Z' becomes '0' and carries, and anything else moves up by one, so "A0ZZ" becomes
	 * "A100".
	 */
	public void IncrementeCompteur() {
		char[] c = this.OrderID.toCharArray();
		boolean bool = true;
		int i = 3;

		while (i > 0 & bool == true) {
			if (c[i] == '9') {
				c[i] = 'A';
				bool = false;
			} else if (c[i] == 'Z') {
				c[i] = '0';
				i--;
			} else {
				c[i] = (char) (c[i] + 1);
				bool = false;
			}
		}

		// A carry that reaches the first character bumps that letter, and "ZZZZ" restarts at
		// "A000".
		if (bool && i == 0) {
			if (c[0] == 'Z') {
				char ce[] = { 'A', '0', '0', '0' };
				c = ce;
			} else {
				c[0] = (char) (c[0] + 1);
			}

		}
		this.OrderID = new String(c);
	}

	private static final Pattern PATTERN = Pattern
			.compile("[A-Z]{1}[A-Z0-9]{3}");

	/**
	 * Accepts one letter followed by three letters or digits, for example "A1B2".
	 */
	public static boolean Check(String orderID) {
		return Pattern.matches(PATTERN.pattern(), orderID);
	}

	public static void main(String[] args) {
		Ebics_OrderID test = new Ebics_OrderID("ZZZZ");
		test.IncrementeCompteur();
		test.getOrderID();
	}
}
