/*
 * Parses a received EBICS XML file into tag/value pairs and pulls out the order type, transaction
 * phase, root element, host, user, partner and version. It then turns these into one of the
 * numeric MSG_ request codes stored in TypeFile. The static GetvalueType does the classification,
 * and getTypeText turns a code back into a label. Both use the shared STR_MSG_ strings. The static
 * Ebics_Conf is shared by all instances and is replaced by each new construction.
 */
package mvc.web;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_Paire;
import mvc.obj.Ebics_PaireParser;
import mvc.obj.ebics.Ebics_Exception;
import mvc.obj.xml.Ebics_XmlParse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class Ebics_PreStatement {

  /**
   * Replaced in the constructor by the logger of the configuration passed in.
   */
  Logger logger = Ebics_Config.GetLogger();
  /**
   * Stays 0, which is not any MSG_ code, until the constructor classifies the file.
   */
  public volatile int TypeFile = 0;                                     //type du ficher, valeur des static MSG_XXX
  public volatile String FirstBalise = "";
  public volatile String OrderType = "";
  public volatile String TransactionPhase = "";
  public volatile String FileName = "";


  /**
   * Pairs produced by the XML parser. getInstance searches them by tag and stops at the first null
   * slot.
   */
  public volatile Ebics_PaireParser[] Value;

  /**
   * Read from the HostID, UserID and PartnerID tags, and empty when a tag is absent.
   */
  public volatile String HostID = "";
  public volatile String User = "";
  public volatile String Partner = "";
  public volatile String Version = "";

  /**
   * Static, so every construction overwrites it for all instances. GetvalueType reads it only for
   * the HVU, HVZ, HVD, HVT, HVS and HVE order types.
   */
  public static Ebics_Config Ebics_Conf;

  //identificateur de type de requête
  public static final int MSG_Unknown = -1;
  /**
   * Codes kept in TypeFile: GetvalueType produces them and getTypeText maps them back to labels.
   */
  public static final int MSG_INI = 1;  // Initialisation - Soumission de la clé signature
  public static final int MSG_HIA = 2;  // Soumission des clés d'authentification et de cryptage
  public static final int MSG_HPB = 3;  // Téléchargement de la clé du serveur
  public static final int MSG_FUL = 4;
  public static final int MSG_PTK = 5;
  public static final int MSG_FDL = 6;  // telechargement de fichier
  public static final int MSG_HCA = 7;  // Soumis des clés de chiffration et d'authentification
  public static final int MSG_HCS = 8;  // Soumission clé de signature
  public static final int MSG_PUB = 9;
  public static final int MSG_Transfert = 10;
  public static final int MSG_Receipt = 11;
  public static final int MSG_HEV = 12; // Ebics HEV request
  public static final int MSG_HPD = 13; // Demande des paramètres
  public static final int MSG_SPR = 14;
  public static final int MSG_HTD = 15;
  //partie soumise à interprotection
  public static final int MSG_HVU = 16;
  public static final int MSG_HVZ = 17;
  public static final int MSG_HVD = 18;
  public static final int MSG_HVT = 19;
  public static final int MSG_HVS = 20;
  public static final int MSG_HVE = 21;
  public static final int MSG_HAA = 22;
  public static final int MSG_HKD = 23;
  public static final int MSG_BTD = 24;
  public static final int MSG_BTU = 25;
  public static final int MSG_H3K = 26;
  public static final int MSG_HAC = 27;

  /**
   * contructeur: Ebics_PreStatement
   */
  public Ebics_PreStatement(String NameFicOrigine, Ebics_Config Conf) throws Ebics_Exception {
    logger = Conf.getLogger();
    Ebics_XmlParse ebics_XmlParse = new Ebics_XmlParse();
    FileName = NameFicOrigine;
    // Must be set before GetvalueType runs at the end of this constructor, because GetvalueType
    // reads it for HV order types.
    Ebics_Conf = Conf;

    logger.info("Validation message reçu : " + NameFicOrigine);


    //alimentation de La classe
    //et de sa table de valeur
    Ebics_Paire LoadParse = ebics_XmlParse.loadXMLdonne(NameFicOrigine);

    // Root element name. GetvalueType uses it to spot an HEV request when no order type is
    // present.
    FirstBalise = LoadParse.FirstBalise;

    // Kept for the lookups below and for GetInformation.
    Value = LoadParse.Valeur;

    // Uses the version reported by the parser. For H005 the type comes from AdminOrderType, for
    // other versions from OrderType, and a missing tag yields "".
    if (ebics_XmlParse.ebicsVersion.equalsIgnoreCase("H005"))
      OrderType = getInstance("AdminOrderType", Value);
    else
      OrderType = getInstance("OrderType", Value);

    TransactionPhase = getInstance("TransactionPhase", Value);

    User = getInstance("UserID", Value);
    Partner = getInstance("PartnerID", Value);
    Version = ebics_XmlParse.ebicsVersion;
    // Must run after OrderType, TransactionPhase and FirstBalise are filled, since it classifies
    // from exactly these three.
    TypeFile = GetvalueType(OrderType, TransactionPhase, FirstBalise);

    HostID = getInstance("HostID", Value);
    logger.log(Level.INFO, "-> message OK");
  }


  //Información pública de la clase
  public String GetInformation() {

    String resultatInformation = "";
    // Covers entries 0 to length-2. Each pass puts "-" in front of all the text so far, so two
    // entries v0 and v1 give "--v0\nv1\n".
    for (int i = 0; i < Value.length - 1; i++) {
      try {
        resultatInformation = "-" + resultatInformation +
                Value[i].GetValuePrint() + "\n";
      } catch (Exception e) {
        // An entry whose printing throws adds nothing, and the text built so far is kept.
        resultatInformation = resultatInformation + "";
      }
    }
    return (resultatInformation);
  }


  //information pour journal d'évenement
  public String GetInformationUser() {
    String InformationUser = "";
    // For example, partner P1 and user U1 give "P1 / U1".
    InformationUser = Partner + " / " + User;
    return InformationUser;
  }


  /**
   * Linear, case-sensitive search for the first pair whose tag equals name. The scan ends at the
   * array end or the first null slot, and "" means not found, so an absent tag and an empty value
   * look alike.
   */
  public static String getInstance(String name, Ebics_PaireParser[] doublet) {

    for (int i = 0; (i < doublet.length) && (doublet[i] != null); i++) {
      if (doublet[i].Balise.equals(name)) return doublet[i].Valeur;
    }

    return ("");
  }


  //détermine le type de requête (MSG_XXX) à partir de l'OrderType,
  //de la phase de transaction ou de la première balise
  public static int GetvalueType(String OrderType, String TransactionPhase, String FirstBalise) {

    // Remains MSG_Unknown when no branch matches. This includes HV order types when the configured
    // signature mode is not "1".
    int status = MSG_Unknown;

    // Branches are tried in order with case-insensitive comparison. Named order types come first;
    // then, only for an empty order type, phase Transfer, phase Receipt and root element
    // ebicsHEVRequest. For example, an empty order type with phase "transfer" gives MSG_Transfert
    // (10).
    if (OrderType.equalsIgnoreCase(STR_MSG_INI))
      status = MSG_INI;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HIA))
      status = MSG_HIA;
    else if (OrderType.equalsIgnoreCase(STR_MSG_H3K))
      status = MSG_H3K;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HPB))
      status = MSG_HPB;
    else if (OrderType.equalsIgnoreCase(STR_MSG_FUL))
      status = MSG_FUL;
    else if (OrderType.equalsIgnoreCase((STR_MSG_PTK)))
      status = MSG_PTK;
    else if (OrderType.equalsIgnoreCase(STR_MSG_FDL))
      status = MSG_FDL;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HCA))
      status = MSG_HCA;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HCS))
      status = MSG_HCS;
    else if (OrderType.equalsIgnoreCase(STR_MSG_PUB))
      status = MSG_PUB;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HPD))
      status = MSG_HPD;
    else if (OrderType.equalsIgnoreCase(STR_MSG_SPR))
      status = MSG_SPR;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HTD))
      status = MSG_HTD;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HAA))
      status = MSG_HAA;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HAC))
      status = MSG_HAC;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HKD))
      status = MSG_HKD;
    else if (OrderType.equalsIgnoreCase(STR_MSG_BTD))
      status = MSG_BTD;
    else if (OrderType.equalsIgnoreCase(STR_MSG_BTU))
      status = MSG_BTU;
    else if (OrderType.equalsIgnoreCase("") && TransactionPhase.equalsIgnoreCase("Transfer"))
      status = MSG_Transfert;
    else if (OrderType.equalsIgnoreCase("") && TransactionPhase.equalsIgnoreCase("Receipt"))
      status = MSG_Receipt;
    else if (OrderType.equalsIgnoreCase("") && FirstBalise.equalsIgnoreCase("ebicsHEVRequest"))
      status = MSG_HEV;
    else //test only if mode is interprotection
    if (OrderType.equalsIgnoreCase(STR_MSG_HVU) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVU;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HVZ) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVZ;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HVD) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVD;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HVT) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVT;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HVS) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVS;
    else if (OrderType.equalsIgnoreCase(STR_MSG_HVE) && (Ebics_Conf.getModeSignature().equalsIgnoreCase("1")))
      status = MSG_HVE;

    return status;
  }

  /**
   * Most of these serve both as the order-type codes that GetvalueType matches and as the labels
   * from getTypeText, so changing one changes both uses.
   */
  public static String STR_MSG_UNKNOWN = "Unknown ???";
  public static String STR_MSG_INI = "INI";
  public static String STR_MSG_HIA = "HIA";
  public static String STR_MSG_H3K = "H3K";
  public static String STR_MSG_HPB = "HPB";
  public static String STR_MSG_FUL = "FUL";
  public static String STR_MSG_PTK = "PTK";
  public static String STR_MSG_FDL = "FDL";
  public static String STR_MSG_HCA = "HCA";
  public static String STR_MSG_HAC = "HAC";
  public static String STR_MSG_HCS = "HCS";
  public static String STR_MSG_PUB = "PUB";
  public static String STR_MSG_Transfert = "Transfert";
  public static String STR_MSG_Receipt = "Receipt";
  public static String STR_MSG_HEV_Request = "HEV Request";
  public static String STR_MSG_HPD = "HPD";
  public static String STR_MSG_SPR = "SPR";
  public static String STR_MSG_HTD = "HTD";
  public static String STR_MSG_HVU = "HVU";
  public static String STR_MSG_HVZ = "HVZ";
  public static String STR_MSG_HVD = "HVD";
  public static String STR_MSG_HVT = "HVT";
  public static String STR_MSG_HVS = "HVS";
  public static String STR_MSG_HVE = "HVE";
  public static String STR_MSG_HAA = "HAA";
  public static String STR_MSG_HKD = "HKD";
  public static String STR_MSG_BTD = "BTD";
  public static String STR_MSG_BTU = "BTU";


  /**
   * Label for the type detected when this request was constructed.
   */
  public String getTypeText() {
    return getTypeText(TypeFile);
  }

  /**
   * Any code not listed, such as 0, falls to default and gives STR_MSG_UNKNOWN. MSG_HEV gives
   * STR_MSG_HEV ("HEV"), not STR_MSG_HEV_Request.
   */
  static public String getTypeText(int TypeFile) {
    String DetectStr = "";
    switch (TypeFile) {
      case MSG_Unknown:
        DetectStr = STR_MSG_UNKNOWN;
        break;
      case MSG_INI:
        DetectStr = STR_MSG_INI;
        break;
      case MSG_HIA:
        DetectStr = STR_MSG_HIA;
        break;
      case MSG_H3K:
        DetectStr = STR_MSG_H3K;
        break;
      case MSG_HPB:
        DetectStr = STR_MSG_HPB;
        break;
      case MSG_FUL:
        DetectStr = STR_MSG_FUL;
        break;
      case MSG_PTK:
        DetectStr = STR_MSG_PTK;
        break;
      case MSG_FDL:
        DetectStr = STR_MSG_FDL;
        break;
      case MSG_HCA:
        DetectStr = STR_MSG_HCA;
        break;
      case MSG_HCS:
        DetectStr = STR_MSG_HCS;
        break;
      case MSG_PUB:
        DetectStr = STR_MSG_PUB;
        break;
      case MSG_Transfert:
        DetectStr = STR_MSG_Transfert;
        break;
      case MSG_Receipt:
        DetectStr = STR_MSG_Receipt;
        break;
      case MSG_HEV:
        DetectStr = STR_MSG_HEV;
        break;
      case MSG_HPD:
        DetectStr = STR_MSG_HPD;
        break;
      case MSG_SPR:
        DetectStr = STR_MSG_SPR;
        break;
      case MSG_HTD:
        DetectStr = STR_MSG_HTD;
        break;
      case MSG_HVU:
        DetectStr = STR_MSG_HVU;
        break;
      case MSG_HVZ:
        DetectStr = STR_MSG_HVZ;
        break;
      case MSG_HVD:
        DetectStr = STR_MSG_HVD;
        break;
      case MSG_HVT:
        DetectStr = STR_MSG_HVT;
        break;
      case MSG_HVS:
        DetectStr = STR_MSG_HVS;
        break;
      case MSG_HVE:
        DetectStr = STR_MSG_HVE;
        break;
      case MSG_HAA:
        DetectStr = STR_MSG_HAA;
        break;
      case MSG_HKD:
        DetectStr = STR_MSG_HKD;
        break;
      case MSG_BTD:
        DetectStr = STR_MSG_BTD;
        break;
      case MSG_BTU:
        DetectStr = STR_MSG_BTU;
        break;
      case MSG_HAC:
        DetectStr = STR_MSG_HAC;
        break;
      default:
        DetectStr = STR_MSG_UNKNOWN;
        break;
    }
    return (DetectStr);
  }

  /**
   * The only final label, and the one returned for MSG_HEV.
   */
  public final static String STR_MSG_HEV = "HEV".intern();


}
