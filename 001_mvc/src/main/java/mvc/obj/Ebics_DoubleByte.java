/*
 * Pairs a transaction key with order data bytes so both can be passed and returned together; the
 * arrays are stored and handed back as given, without copying.
 */
package mvc.obj;

import org.apache.logging.log4j.Logger;

public class Ebics_DoubleByte {
	Logger logger = Ebics_Config.GetLogger() ;
	byte[] transactionKey;
	byte[] OrderData;
	
	public Ebics_DoubleByte(byte[] transactionKey,  byte[] OrderData) {
			this.OrderData=OrderData;
			this.transactionKey=transactionKey;
	}
	
	
	public byte[] getOrderData() {
		return OrderData;
	}

	
	public byte[] getTransactionKey() {
		return transactionKey;
	}
}
