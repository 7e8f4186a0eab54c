/*
 * Builds the inherited database connection parser from the temporary directory held in an
 * Ebics_Config.
 */
package mvc.obj;

import com.dallavio.utils.bdd.BddCnxParser;

public class Ebics_BddCnxParser extends BddCnxParser {

	public Ebics_BddCnxParser(Ebics_Config pConfig)
	{
		super(pConfig.getRepertoireTmp());
	}	
}
