package mvc.utils;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * PrintWriter qui écrit la réponse sur une seule ligne (base64 "en ligne") :
 * les println n'ajoutent pas de fin de ligne.
 */
public class CustomPrintWriter extends PrintWriter {

	public CustomPrintWriter(OutputStream out) {
		super(out);
	}

	/**
	 * PrintWriter's other println overloads print and then call println(), so they add no line end
	 * either.
	 */
	@Override
	public void println() {
		// pas de fin de ligne
	}

	@Override
	public void println(String x) {
		print(x);
	}
}
