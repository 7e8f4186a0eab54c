/*
 * Four message categories, each carrying the string returned by getValeur, e.g. CERTIFICAT yields
 * "VALIDCERT".
 */
package mvc.entite.imp;

import java.util.List;

public enum PMF_MsgType {
  APPLICATIF("APPLICATION"),
  CERTIFICAT("VALIDCERT"),
  EMISSION("EMISSION"),
  RECEPTION("RECEPTION");
  
  private String _pmfMsgType;
  
  private PMF_MsgType(String pPMFMsgType){
    _pmfMsgType=pPMFMsgType;
  }
  
  public String getValeur(){
    return _pmfMsgType;
  }
  
  /**
   * Returns false for a null type, otherwise plain list membership.
   */
  public static boolean find(List<PMF_MsgType> pmfMsgTypeList, PMF_MsgType type2Find){
    if(type2Find==null)return false;
    return pmfMsgTypeList.contains(type2Find);
  }

}
