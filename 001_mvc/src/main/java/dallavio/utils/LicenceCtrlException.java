/*
 * Defines the checked exception used by the licence checks. Its enum holds fifteen error kinds,
 * each with its own message, symbolic name and numeric return code from 50 to 64. The exception
 * stores one kind plus an optional detail string and exposes the three mappings through its
 * getters.
 */
package dallavio.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenceCtrlException extends Exception
{

	/**
	 * Base for return codes: each kind adds its own offset, e.g. `Fic_key_corrupt` gives 50 + 4 =
	 * 54.
	 */
	public static final int   LICENCE_ERROR_INDEX =50;

    public enum Lic_Enum_Err
    {
    	 Err_Global,
    	 Err_Elm_Extract,
    	 Fic_Key_Write,
    	 Fic_key_Read,
    	 Fic_key_corrupt,
    	 Dec_key_err,
    	 Err_Dat_Ant,
    	 Err_Dat_Exp,
    	 Err_Not_App,
    	 Err_tim_back,
    	 Err_no_Lic,
    	 Err_bad_Captcha,
    	 Err_First_Use,
    	 Bad_Cod_Bnk,
    	 Err_Max_Usr;

        @Override
        public String toString()
        {
        	// Every constant has its own case, so the default branch is only a fallback.
        	switch(this)
        	{
        	case Err_Global       	: return "license global error";
        	case Err_Elm_Extract  	: return "fail to retreive identification elements";
        	case Fic_Key_Write 		: return  "fail to write the license key file";
        	case Fic_key_Read 		: return "fail to read the license key file"; 
        	case Fic_key_corrupt 	: return "the license key file seems corrupted"; 
        	case Dec_key_err 		: return "fail to decode license"; 
        	case Err_Dat_Ant 		: return "License is not valide yet"; 
        	case Err_Dat_Exp 		: return "License is expired"; 
        	case Err_Not_App 		: return "License not valid for this application";
        	case Err_tim_back 		: return "Last execution date invalid";
        	case Err_no_Lic 		: return "License is not activated, please contact our support.";
            case Err_bad_Captcha  	: return "demo captcha invalid";
            case Err_First_Use      : return "License key file generated, please contact our support to activate it";
            case Bad_Cod_Bnk        : return "License not valid for the current banking code";
            case Err_Max_Usr        : return "User limit exceeded";
        	default 				: return "License global error";
        	}
        }
        
        /**
         * Short code for each kind, e.g. `Fic_key_corrupt` maps to `LIC_FIC_COR`.
         */
        public String toSymboliqueName()
        {
        	switch(this)
        	{
        	case Err_Global       	: return "LIC_ERR_GLB";
        	case Err_Elm_Extract  	: return "LIC_ELM_EXT";
        	case Fic_Key_Write 		: return  "LIC_WRT_FIC";
        	case Fic_key_Read 		: return "LIC_RDD_FIC"; 
        	case Fic_key_corrupt 	: return "LIC_FIC_COR"; 
        	case Dec_key_err 		: return "LIC_DEC_ERR"; 
        	case Err_Dat_Ant 		: return "LIC_DAT_ANT";
        	case Err_Dat_Exp 		: return "LIC_DAT_EXP";
        	case Err_Not_App 		: return "LIC_APP_INV";
        	case Err_tim_back 		: return "LIC_TIM_BAC";
        	case Err_no_Lic 		: return "NO_LIC_KEY";
        	case Err_bad_Captcha 	: return "DMO_CAP_INV";
        	case Err_First_Use      : return "LIC_FRST_USE";
        	case Bad_Cod_Bnk        : return "LIC_CODE_BNK";
        	case Err_Max_Usr        : return "MAX_USR_OVR";
        	default 				: return "LIC_ERR_GLB";
        	}
        }


        /**
         * Offsets run from 0 to 14 in declaration order, so codes span 50 to 64; `Err_bad_Captcha`
         * gives 61.
         */
        public int toReturnCode()
        {
        	switch(this)
        	{
        	case Err_Global       	: return LICENCE_ERROR_INDEX;
        	case Err_Elm_Extract  	: return LICENCE_ERROR_INDEX+1; //51;
        	case Fic_Key_Write 		: return  LICENCE_ERROR_INDEX+2; //52;
        	case Fic_key_Read 		: return LICENCE_ERROR_INDEX+3;   //53;
        	case Fic_key_corrupt 	: return LICENCE_ERROR_INDEX+4;   //54;
        	case Dec_key_err 		: return LICENCE_ERROR_INDEX+5;  // 55;
        	case Err_Dat_Ant 		: return LICENCE_ERROR_INDEX+6; //56;
        	case Err_Dat_Exp 		: return LICENCE_ERROR_INDEX+7; //57;
        	case Err_Not_App 		: return LICENCE_ERROR_INDEX+8; //58;
        	case Err_tim_back 		: return LICENCE_ERROR_INDEX+9; //59;
        	case Err_no_Lic 		: return LICENCE_ERROR_INDEX+10; //60; 
        	case Err_bad_Captcha 	: return LICENCE_ERROR_INDEX+11;
        	case Err_First_Use      : return LICENCE_ERROR_INDEX+12; //62;
        	case Bad_Cod_Bnk        : return LICENCE_ERROR_INDEX+13; //63;
        	case Err_Max_Usr        : return LICENCE_ERROR_INDEX+14; //64;
        	default 				: return 1;
        	}
        }

    }	
    static Logger                        logger = LoggerFactory.getLogger(LicenceCtrlException.class);
    
    private String                    errorInfo = "";
    /**
     * Every getter dereferences this field, so building the exception with a null kind makes them
     * throw `NullPointerException`.
     */
    private Lic_Enum_Err               errorNum = null;
    
    /**
     * Leaves the detail info empty, so `getErrorInfo` returns an empty string.
     */
    public LicenceCtrlException(Lic_Enum_Err errNum)
    {
    	errorNum = errNum;
    }
    
    public LicenceCtrlException(Lic_Enum_Err errNum, String info)
    {
       errorNum  = errNum;
       errorInfo = info;
    }
    
    public int getErrorCode()
	{
		return errorNum.toReturnCode();
	}
	
	public String getErrorLib()
	{
		return errorNum.toString();
	}
	
	public String getErrorInfo()
	{
		return errorInfo;
	}
	
	public String getErrorSymboliqueName()
	{
		return errorNum.toSymboliqueName();
	}
  
   
}
