/*
 * Produces formatted timestamps and parses, normalises and range-checks date strings. Each
 * DateGMT-style producer takes the current time, subtracts the local zone and daylight offsets,
 * and formats the shifted instant with a formatter in the local zone, so the printed fields read
 * as UTC. They differ only in the output pattern. For incoming text, replaceUSec trims or pads
 * fractional seconds to three digits and drops the colon from a numeric offset. FormaterEbics and
 * compare both try the DateFormats patterns in order, parsing in GMT.
 */
package mvc.obj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;

public class Ebics_Date {

	static Logger logger = Ebics_Config.GetLogger() ;
	
	
	public static String DateGMT(){
		Date now = new Date();
		String DateGMTBase;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		Calendar here = Calendar.getInstance();
		// Example: in a zone one hour east with daylight saving in force, ZONE_OFFSET and
		// DST_OFFSET are each 3,600,000 ms, so two hours are subtracted before formatting.
		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(now.getTime()-gmtoffset);
	    DateGMTBase= formatter.format(GMTDate);
		return(DateGMTBase);
		}
	
	public static String DateGMTFic(){
		Date now = new Date();
		String DateGMTBase;
		// The single "m" prints minutes below ten with one digit, so 14:05:09 becomes "14_5_09".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH_m_ss");
		
		Calendar here = Calendar.getInstance();
		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(now.getTime()-gmtoffset);
	    DateGMTBase= formatter.format(GMTDate);
		return(DateGMTBase);
		}
	
	public static String DateGMTFic2(){
		Date now = new Date();
		String DateGMTBase;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		
		Calendar here = Calendar.getInstance();
		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(now.getTime()-gmtoffset);
	    DateGMTBase= formatter.format(GMTDate);
		return(DateGMTBase);
		}
	
	public static String DateGMTBase(){
		Date now = new Date();
		String DateGMTBase;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Calendar here = Calendar.getInstance();
		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(now.getTime()-gmtoffset);
	    DateGMTBase= formatter.format(GMTDate);
		return(DateGMTBase);
		}
	
	public static String DateGMTEbics(){
		Date now = new Date();
		String DateGMTBase;
		// The Z is quoted text, not a zone field; the UTC reading comes only from the offset shift
		// above.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		
		Calendar here = Calendar.getInstance();
		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(now.getTime()-gmtoffset);
	    DateGMTBase= formatter.format(GMTDate);
		return(DateGMTBase);
		}
	
	public static String DateTransformPMF(Date Dateenter){
		String DatePMFBase;
		// Formats in the JVM's default zone but always appends the literal text "+00:00".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+00:00");
		
	    DatePMFBase= formatter.format(Dateenter);
		return(DatePMFBase);
		}
	
	public static String DateGMTZeroBase(){
		long Zero = 0;
		Date ZeroD = new Date(Zero);
		
		String DateGMTBase;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats the epoch instant in the default zone, so the hour shown depends on that zone.
		DateGMTBase= formatter.format(ZeroD);
		return(DateGMTBase);
		}
	
	
/**
 * Ignores its argument. Returns the current instant plus one hour, shifted back by the zone and
 * daylight offsets that apply one hour ahead.
 */
public static Date DateGMT(String para){
		
		Date now = new Date();
	
		Calendar here = Calendar.getInstance();
		here.add(Calendar.HOUR_OF_DAY, 1);
		here.getTimeInMillis();
		

		int gmtoffset = here.get(Calendar.DST_OFFSET)+here.get(Calendar.ZONE_OFFSET);
	    Date GMTDate = new Date(here.getTimeInMillis()-gmtoffset);
	    

		return(GMTDate);
		}
	
	/**
	 * The first pattern that parses wins, so literal-Z forms are tried before numeric-offset
	 * forms, and whole seconds before milliseconds.
	 */
	public static String[] DateFormats = new String[] { 
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    };

	public static Date parseDateGMT(String format, String value) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Parsing in GMT makes a literal Z suffix read as UTC; a numeric offset in the text
		// overrides this zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Any failure, including a null value, becomes a null result, so callers can move on
			// to the next pattern.
			return sdf.parse(value);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Date parseDate(String format, String value) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return sdf.parse(value);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static boolean compare(String DateValue, long offsetBefore, long offsetAfter)
	{
		// Rewrites offsets such as "+01:00" as "+0100" so the numeric Z pattern can parse them.
		// Only positive whole-hour offsets from +00:00 to +09:00 are rewritten.
		String strDate = DateValue.replaceAll("\\+0([0-9]){1}\\:00","+0$100");
		 
		Date dt = null;
		for(String format : DateFormats) {
			if((dt = parseDateGMT(format, strDate)) != null) break;
		}
		
		if(dt == null) {
			logger.error("Format de date non reconnu: " + DateValue);
			return false;
		}

		// Accepts dates strictly between now minus offsetBefore and now plus offsetAfter, both in
		// milliseconds; offsets of 300000 allow five minutes on either side.
		long tps = System.currentTimeMillis();
		Date dateBefore = new Date(tps-offsetBefore);
		Date dateAfter = new Date(tps+offsetAfter);
		

	
		boolean b3 = dt.after(dateBefore);
		boolean b4 = dt.before(dateAfter);
		
		return (b3 & b4);
    }
	
	 public static boolean compare_old(String DateRecu){
			
			Date anotherDate = null ;
			  try {
			    anotherDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(DateRecu);
			  } catch (ParseException e) {
					Logger log = Ebics_Config.GetLogger();
					log.fatal(e);
			  }
			  
			
				// The window runs from two hours before to two hours after now, with each bound
				// shifted by its local offsets, while the received text is parsed in the default
				// zone.
				Calendar hereMax = Calendar.getInstance();
				hereMax.add(Calendar.HOUR_OF_DAY, 2);
				hereMax.getTimeInMillis();
				int gmtoffsetMax = hereMax.get(Calendar.DST_OFFSET)+hereMax.get(Calendar.ZONE_OFFSET);
			    Date GMTDateMax = new Date(hereMax.getTimeInMillis()-gmtoffsetMax);
			    
				Calendar hereMin = Calendar.getInstance();
				hereMin.add(Calendar.HOUR_OF_DAY, -2);
				hereMin.getTimeInMillis();
				int gmtoffset = hereMin.get(Calendar.DST_OFFSET)+hereMin.get(Calendar.ZONE_OFFSET);
			    Date GMTDateMin = new Date(hereMin.getTimeInMillis()-gmtoffset);
			    
			 
			    boolean b3 = anotherDate.after(GMTDateMin);
		        boolean b4= anotherDate.before(GMTDateMax);
		        if(b3&b4) return(true);
		        else return(false);
			      
			    
			}
	 
	 public static String replaceUSec(String dateRef) 
	 {
		 String str = dateRef;
		 
		 // Literal-Z branch: keeps up to three fractional digits and pads with zeros, so "…:05.1Z"
		 // becomes "…:05.100Z" and "…:05.123456Z" becomes "…:05.123Z". Without a dot, the trailing
		 // Z is simply added back.
		 if(dateRef.charAt(dateRef.length()-1) == 'Z') { // date yyyy-MM-dd'T'HH:mm:ss'Z' ou yyyy-MM-dd'T'HH:mm:ss.FFF'Z' ou ...'T'HH:mm:ss.FFFFFF'Z'
			 int pos = dateRef.length()-1;
			 
			 int sep = dateRef.lastIndexOf('.');
			 if(sep > 0) {
				 sep++;//positionnement apres le delimiter
				 str = dateRef.substring(0,sep);
				 
				 if(pos-sep >= 3) {
					 str += dateRef.substring(sep, sep+3);
				 } else {
					 str += dateRef.substring(sep, pos);
					 //Complete la chaine
					 for(int i=(pos-sep);i<3;i++) {
						 str += (char)'0';
					 }
				 }
			 } else {
				 str = dateRef.substring(0,pos);
			 }
			 str += (char)'Z';
			 
		 } else { 			// date yyyy-MM-dd'T'HH:mm:ssZ ou yyyy-MM-dd'T'HH:mm:ss.FFFZ ou ...'T'HH:mm:ss.FFFFFFZ			 
			 // Expects a six-character numeric offset such as "+01:00" at the end and drops its
			 // colon, giving "+0100". Text that matches neither shape is returned unchanged.
			 int pos = dateRef.length()-6;
			 if (dateRef.charAt(pos)=='+' || dateRef.charAt(pos)=='-') {
				 
				int sep = dateRef.lastIndexOf('.');//position du delimiter
				
				if(sep > 0) {
					sep++;//positionnement apres le delimiter
					str = dateRef.substring(0,sep);
					
					if(pos-sep >= 3) {
						 str += dateRef.substring(sep, sep+3);
					} else {
						 str += dateRef.substring(sep, pos);
						 //Complete la chaine
						 for(int i=(pos-sep);i<3;i++) {
							 str += (char)'0';
						 }
					}
				} else {
					 str = dateRef.substring(0,pos);
				}
			 	
				str += dateRef.charAt(pos);
			 	str += dateRef.charAt(pos+1);
			 	str += dateRef.charAt(pos+2);
			 	str += dateRef.charAt(pos+4);//saute le :
			 	str += dateRef.charAt(pos+5);
			 }
		 }
		 
		 return str;
	 }
	 
	 public static String FormaterEbics(String DateValue) 
	 {			
		 // Normalises first, so one-digit or six-digit fractions fit the three-digit SSS patterns.
		 String strDate = replaceUSec(DateValue);
		 	
		 Date dt = null;
		 
		 for(String format : DateFormats) 		 
			 if((dt = parseDateGMT(format, strDate)) != null) break;
		 
		 if(dt == null) {
			logger.error("Format de date non reconnu: " + DateValue);
			return null;
		 }
		
		//Toujours 3 chiffres pour les millisecondes
		SimpleDateFormat formatEbx = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The output is always UTC with exactly three fractional digits; input that cannot be
		// parsed is logged and gives null.
		formatEbx.setTimeZone(TimeZone.getTimeZone("GMT"));
		String str = formatEbx.format(dt);
		return str;
	 }
	 
	 
	 
	 public static String FormaterEbics_old(String Format){
		 String DateGMTcalc = "";
		 try{
		 	// Parses in the default zone and reads nothing after the seconds; on a parse failure
		 	// it returns "".
		 	Date anotherDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(Format);
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	   	    DateGMTcalc= formatter2.format(anotherDate2);
		 }catch (ParseException e) {
	   		 e.printStackTrace();
	   	  }
		 return (DateGMTcalc);
	 }
}
