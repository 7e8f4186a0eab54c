/*
 * Two transport signature types, each holding a key into the EbicsServer resource bundle;
 * getLibelle resolves the key to its French label.
 */
package mvc.entite.imp;

import java.util.Locale;
import java.util.ResourceBundle;

public enum TypeSignatureTransportEbics {

  TRANSPORT_T("type.signature.transport.t"),
  TRANSPORT_TS("type.signature.transport.ts");
  private static final String BUNDLE = "EbicsServer";
  private String cle;

  private String getMessageBundle(String cle) {
    // The bundle is looked up with Locale.FRENCH on each call; a missing bundle or key raises
    // MissingResourceException.
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, Locale.FRENCH);
    return bundle.getString(cle);
  }

  private TypeSignatureTransportEbics(String cle) {
    this.cle = cle;
  }

  public String getLibelle(){
    return getMessageBundle(cle);
  }

}
