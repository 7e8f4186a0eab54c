/*
 * Maps EBICS signature and authentication process identifiers to signer objects. Each enum has
 * exactly one value, A005 for signature and X002 for authentication, and its isSupported does an
 * exact, case-sensitive string match. Each factory returns a new Ebics_SignXML for its one
 * supported value and null otherwise. Both factories therefore build the same class.
 */
package mvc.entite.imp;

import mvc.obj.Ebics_Config;
import mvc.obj.Ebics_SignXML;

public class Ebics_SignManager extends Ebics_Manager
{
    static final int KEY_LENGTH_MIN = 1024;
    static final int KEY_LENGTH_MAX = 16384;

    public Ebics_SignManager(Ebics_Config conf)
    {
        super(conf);
    }

    public static enum enumSignProcess {
        SIGN_PROCESS_A005("A005");

        private String _value;

        private enumSignProcess(String pValue) {
            _value = pValue;
        }

        public String
        getValue() {
            return _value;
        }

        public static boolean
        isSupported(String pProcess) {
            enumSignProcess viTest = SIGN_PROCESS_A005;
            if (viTest.getValue().equals(pProcess))
            {
                return true;
            }
            return false;
        }
    }

    public static enum enumAuthProcess {
        AUTH_PROCESS_X002("X002");

        private String _value;

        private enumAuthProcess(String pValue) {
            _value = pValue;
        }

        public String
        getValue() {
            return _value;
        }

        public static boolean
        isSupported(String pProcess) {
            enumAuthProcess viTest = AUTH_PROCESS_X002;
            if (viTest.getValue().equals(pProcess))
            {
                return true;
            }
            return false;
        }
    }

    public static Ebics_SignXML
    getInstanceAuthSign(enumAuthProcess pProcess, Ebics_Config conf)
    {
        if (pProcess == enumAuthProcess.AUTH_PROCESS_X002)
        {
            return new Ebics_SignXML(conf);
        }
        return null;
    }

    public static Ebics_SignXML
    getInstanceSign(enumSignProcess pProcess, Ebics_Config conf)
    {
        if (pProcess == enumSignProcess.SIGN_PROCESS_A005)
        {
            return new Ebics_SignXML(conf);
        }
        return null;
    }
}
