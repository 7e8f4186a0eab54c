/*
 * Typed wrapper over the Ebics_EventWS parameter table for a certificate information event. Each
 * setter stores "" in place of null, so a parameter that was set never reads back as null, while
 * an unset one does. getPrmsEvent exports six of the eight parameters in a fixed order; title and
 * info stay in the table only.
 */
package mvc.entite;

import cyvevia.evenement.ParametreEvenement;

public class Ebics_EventInfoCert extends Ebics_EventWS {
	private static final String PRM_CAB_ID        = "CabID";
	private static final String PRM_CUS_ID        = "CusID";
	private static final String PRM_PARTNER_ID    = "PartnerID";
	private static final String PRM_USER_ID       = "UserID";
	private static final String PRM_CFU_CODE      = "CfuCode";
	private static final String PRM_CBN_CODE      = "CbnCode";
	private static final String PRM_MSG_TITLE     = "Title";
	private static final String PRM_MSG_INFO    = "Info";

	public void setCabID(String value)  { setParam(PRM_CAB_ID,(null==value)?"":value); }
	public String getCabID() { return getParam(PRM_CAB_ID); }
	
	public void setPartnerID(String value)  { setParam(PRM_PARTNER_ID,(null==value)?"":value); }
	public String getPartnerID() { return getParam(PRM_PARTNER_ID); }
	
	public void setUserID(String value)  { setParam(PRM_USER_ID,(null==value)?"":value); }
	public String getUserID() { return getParam(PRM_USER_ID); }

	public void setCusID(String value)  { setParam(PRM_CUS_ID,(null==value)?"":value); }
	public String getCusID() { return getParam(PRM_CUS_ID); }

	public void setCfuCode(String value)  { setParam(PRM_CFU_CODE,(null==value)?"":value); }
	public String getCfuCode() { return getParam(PRM_CFU_CODE); }

	public void setCbnCode(String value)  { setParam(PRM_CBN_CODE,(null==value)?"":value); }
	public String getCbnCode() { return getParam(PRM_CBN_CODE); }

	public void setMsgTitle(String value)  { setParam(PRM_MSG_TITLE,(null==value)?"":value); }
	public String getMsgTitle() { return getParam(PRM_MSG_TITLE); }

	public void setMsgInfo(String value)  { setParam(PRM_MSG_INFO,(null==value)?"":value); }
	public String getMsgInfo() { return getParam(PRM_MSG_INFO); }
	
	@Override
	public ParametreEvenement[] getPrmsEvent() {		
		// The array is allocated once and refilled on each call, so an array returned earlier
		// shows the latest values.
		if (_tabEvt==null) { _tabEvt = new ParametreEvenement[6]; }
		// An unset parameter is passed on as null here.
		_tabEvt[0] = new ParametreEvenement("CUS_USERID", getUserID());
		_tabEvt[1] = new ParametreEvenement("PARTNERID", getPartnerID());
		_tabEvt[2] = new ParametreEvenement("CFU_CODE", getCfuCode());
		_tabEvt[3] = new ParametreEvenement("CAB_ID", getCabID());
		_tabEvt[4] = new ParametreEvenement("CBN_CODE", getCbnCode());
		_tabEvt[5] = new ParametreEvenement("CUS_ID", getCusID());
		
		return (_tabEvt);
	}
}
