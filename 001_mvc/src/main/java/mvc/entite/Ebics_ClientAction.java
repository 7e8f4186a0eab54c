/*
 * Plain mutable record of per-file-format flags and counts for one client action; every field is
 * public with a neutral default of empty string, false or zero.
 */
package mvc.entite;

public class Ebics_ClientAction {
        public String fileFormat = "";
        public String fileCode = "";
        public boolean aboEmi = false;
        public boolean aboWebSign   = false;
        public boolean aboEbicsSign   = false;
        public boolean aboCtrlDrt = false;
        public boolean aboSignDeleg = false;
        public boolean emission = false;
        public boolean ebicsSign = false;
        public boolean webSign = false;
        public boolean signObl = false;
        public int nbSign  = 0;
        public int weight = 0;
}
