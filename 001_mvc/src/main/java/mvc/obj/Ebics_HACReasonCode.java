package mvc.obj;

/**
 * The constant names are the reason codes, so name() and valueOf() convert to and from the code
 * text. DS20 to DS22 have no description here.
 */
public enum Ebics_HACReasonCode {
	
	AM05,//Duplicate Transmission.
	AM21,//Limit Exceeded.
	DS01,//Payment Instruction Format Not Valid.
	DS08,//Order ID Length Not Valid.
	DS09,//Order ID European Check Not Valid.
	DS0A,//BTF Not Available.
	DS0B,//Amount Too Low.
	DS0C,//Creditor Account Number Not Valid.
	DS0D,//Creditor Account Not Acknowledged.
	DS0E,//Debtor Account Number Not Valid.
	DS0F,//Debtor Account Not Acknowledged.
	DS0G,//Currency Not Valid.
	DS0H,//Number of Payments Not Valid
	ID01,//Segment Size Not Valid
	TA01,//XML Input Not Valid
	TD01,//NoData Flag/Buffer Empty
	TD02,//BTF Unknown or Deactivated
	TD03,//Start Date Not Valid.
	TS01,//Order Type Not Supported.
	TS04,//Order Attachment Length Not Valid.
	DS20,
	DS21,
	DS22;



}
