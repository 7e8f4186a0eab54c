/*
 * Two report statuses whose getValeur strings are "OK" and "ERREUR"; the stored string can differ
 * from the constant name.
 */
package mvc.entite.imp;

import java.util.List;

public enum PMF_MsgCR {
  OK("OK"),
  ERROR("ERREUR");
  
  private String _pmfMsgCR;
  
  private PMF_MsgCR(String pPMFMsgCR){
    _pmfMsgCR=pPMFMsgCR;
  }
  
  public String getValeur(){
    return _pmfMsgCR;
  }
  
  public static boolean find(List<PMF_MsgType> pmfMsgTypeList, PMF_MsgType type2Find){
    if(type2Find==null)return false;
    return pmfMsgTypeList.contains(type2Find);
  }
}
