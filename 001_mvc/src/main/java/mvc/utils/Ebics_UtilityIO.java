/*
 * Static file helpers for the rest of the program. They build unique-looking file and directory
 * names by joining a directory from Ebics_Config, sometimes a timestamp, and a random
 * lowercase-alphanumeric suffix. Because the parts are joined by plain concatenation, the
 * configured directories must end with a separator. Some builders record the name through
 * config.tmpFileAdd. Other methods read and write whole files, copy or append files, capture a
 * reader or stream into a freshly named file, apply regex replacements from one file to another,
 * and delete directory trees recursively.
 */
package mvc.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mvc.obj.Ebics_Config;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ebics_UtilityIO
{
	 /**
	  * Shared logger for the static methods; EcouteRequeteInFile uses the config's own logger
	  * instead.
	  */
	 static Logger logger = LogManager.getLogger(Ebics_UtilityIO.class);
	 
	 /**
	  * Platform separator that ecrireLn writes before each appended block, unlike the fixed "\n"
	  * used by the capture methods.
	  */
	 private static String lineSeparator = System.lineSeparator();
 
	/**
	 * True for directories as well as files; it is the only collision check the name builders
	 * perform.
	 */
	public static boolean file_exists(String fichier)
	{	
		File f=new File(fichier);
		return f.exists();
	}	
	
	/**
	 * Formats date, underscore, time to the millisecond, then a trailing underscore, so the random
	 * suffix follows an underscore.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS_"); //-- simpledataformat for current timestamp
	
	/**
	 * Selectors for the EcouteRequeteInFile methods; any value other than these two falls into
	 * their default branch, which builds a temp-directory name.
	 */
	public static final int  TEMP_FILE=1;
	public static final int  MESSAGE_FILE=2;
	
	
	//******************************************************************************
	//*** création d'un fichier temporaire
	public static synchronized String FileCreateTemp(Ebics_Config config,String strExtend)
	{
		String PathName=config.getRepertoireTmp();
		
		 //-- create current timestamp
	    Date now = new Date();
		 // With prefix "abc" and extension ".msg.rcv", the result is tmpdir + "abc--" + timestamp
		 // + 10 random characters + ".msg.rcv"; an empty prefix drops the "abc--" part.
		 String resultNameTemp = PathName+ ( config.get_prefixTmpfile().length()>0? config.get_prefixTmpfile() + "--":"")  + dateFormat.format(now);
	    
	    resultNameTemp=resultNameTemp+CreateAleatoire(10);
	    
		resultNameTemp = resultNameTemp + strExtend;   
		
		
		//-- vérification de non doublon (sait-on jamais! )
		if(file_exists(resultNameTemp))
		{
			logger.warn("File: " +resultNameTemp+ " already exists !");
			//attente 1 à 10 ms
			long delay=(long) (Math.random()*10+1);
			// Busy-waits 1 to 10 ms so the retried name gets a later millisecond timestamp.
			long t0=System.currentTimeMillis();
			long t1=System.currentTimeMillis();
			while ((t1-t0) < delay)
			{
			   t1=System.currentTimeMillis();
		    }
			
			 // The retried name omits the configured prefix.
			 resultNameTemp = PathName+ dateFormat.format(new Date());  //-- create current timestamp
			resultNameTemp=resultNameTemp+CreateAleatoire(10);
			resultNameTemp = resultNameTemp + strExtend;
			if(file_exists(resultNameTemp))
			{ 
				logger.error("File...: " +resultNameTemp+ " already exists !");
				// "???" marks failure and is not registered with the config.
				return "???";
			}
		}

		// Only a name that passed the existence check is recorded in the config's temp-file list.
		config.tmpFileAdd(resultNameTemp);
		
		return resultNameTemp;
	}
	
	//REPERTOIRE	*********************************************************************************************************
	public static String RepCreateTemp(Ebics_Config config)
	{
		// Stays null unless mkdirs succeeds, so callers get null both after two collisions and
		// when creation fails.
		String newRepName=null;
		String PathName=config.getRepertoireTmp();
		 //-- create current timestamp
	    Date now = new Date();
		 // Same timestamp-plus-10-character scheme as the temp file builder, but without a prefix
		 // or extension.
		 String resultNameTemp = PathName+ dateFormat.format(now);
		
	    resultNameTemp=resultNameTemp+CreateAleatoire(10);
 
		//-- vérification de non doublon (sait-on jamais! )
		if(file_exists(resultNameTemp))
		{
			logger.warn("File: " +resultNameTemp+ " already exists !");
			//attente 1 à 10 ms
			long delay=(long) (Math.random()*10+1);
			long t0=System.currentTimeMillis();
			long t1=System.currentTimeMillis();
			while ((t1-t0) < delay)
			{
			   t1=System.currentTimeMillis();
		    }
			
			 resultNameTemp = PathName+ dateFormat.format(new Date());  //-- create current timestamp
			resultNameTemp=resultNameTemp+CreateAleatoire(10);
			 
			if(file_exists(resultNameTemp))
			{ 
				logger.error("File...: " +resultNameTemp+ " already exists !");
				return null;
			}
		}

		File dir = new File(resultNameTemp);

		// mkdirs also creates missing parent directories, and returns false if the path already
		// exists or cannot be made.
		if (dir.mkdirs())
		{
			newRepName=resultNameTemp;
		}

		return newRepName;
	}
	
	//******************************************************************************
	//*** création d'un fichier temporaire
	public static String FileCreateTemp(Ebics_Config config)
	{
		String Postfix=".tmp";
		// 15 random characters plus ".tmp", with no timestamp; a collision returns "" after a
		// single check, with no retry.
		String name=CreateAleatoire(15)+Postfix;
		
		String PathName= config.getRepertoireTmp(); 
	    
		String resultNameTemp = PathName + name;   
		if (file_exists(resultNameTemp)) return "";
		
		config.tmpFileAdd(resultNameTemp);
		
		return resultNameTemp;
	}
	
	/**
	 * Takes the directory path as a string rather than a config object, and does not register the
	 * name anywhere.
	 */
	public static String FileCreateTemp(String EbicsConf)
	{
		String Postfix=".tmp2";
		String name=CreateAleatoire(15)+Postfix;
		
		String resultNameTemp = EbicsConf + name;   
		if (file_exists(resultNameTemp)) return "";
		
		return resultNameTemp;
	}
	
	

	//******************************************************************************
	//*** création d'un fichier message
	public static String FileCreateMess(Ebics_Config config)
	{
		String Postfix=".msg";
		String name=CreateAleatoire(15)+Postfix;
		
		/*PATH message file */
		String PathName=config.getRepertoireMessage();
		
		String resultNameTemp = PathName + name;   
		
		if (file_exists(resultNameTemp)) return "";
		
		config.tmpFileAdd(resultNameTemp);

		return resultNameTemp;
	}
	
	
	
	
	//******************************************************************************
	//*** création d'un fichier temporaire
	public static String FileCreateTmpSortie(Ebics_Config config,String InfoClient)
	{
		
		String Postfix=".txt";
		// The client info is followed by only 5 random characters, which gives 36^5, about 60
		// million, possible suffixes; the name is not registered.
		String name=InfoClient+CreateAleatoire(5)+Postfix;
		
		String PathName= config.getRepertoireTmp(); 
	    
		String resultNameTemp = PathName + name;   
		if (file_exists(resultNameTemp)) return "";
		
		return resultNameTemp;
	}

	
	//******************************************************************************
	//*** création d'un fichier de sortie
	public static String FileCreateShare(Ebics_Config EbicsConf,String InfoClient)
	{
		
		String Postfix=".txt";
		String name=InfoClient+CreateAleatoire(5)+Postfix;
		
		/*PATH sortie file */
		String PathName=EbicsConf.getRepertoireSortie();
		
		String resultNameTemp = PathName + name;   
		
		if (file_exists(resultNameTemp)) return "";

		return resultNameTemp;

	}
	
	
	public static String CreateAleatoire(int StringTaille) 
	{
		String s = "";
		// Size 0 returns ""; a negative size also returns "" because the loop never runs.
		if (StringTaille == 0) return s;

		String Dictionnaire = "abcdefghijklmnopqrstuvwxyz1234567890";
		int l = Dictionnaire.length();
		
		for (int i = 0; i < StringTaille; i++) {
			// The random number is scaled to the range 0 to 9,999,999 and reduced modulo 36; for
			// example, 0.5 gives 5000000 % 36 = 32, which is the character '7'.
			int a = (int) ((Math.random() * 10000000) % l);
			s += Dictionnaire.charAt(a);
		}
		return s;
	}

 
	//***************************************************************************
	//************* LECTURE FICHIER
	//***************************************************************************

	public static byte[] lecture(String nomF) 
	{
		File file_to_sign = new File(nomF);
		byte[] buffer = null;
		try {
			// The buffer is sized from the file length before reading, and readFully fails if
			// fewer bytes arrive; any failure is logged and null is returned.
			buffer = new byte[(int) file_to_sign.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file_to_sign));
			in.readFully(buffer);
			in.close();
		} catch (Exception e) 
		{
			logger.error(e.getMessage(), e);
			buffer = null;
		}
		
		return buffer;
	}
	
	
	public static void ecrire(String Nomf, byte[] Liste)
	{
		try { 
			// Truncates or creates the file; an IOException is logged at FATAL and rethrown
			// unchecked.
			OutputStream output = new FileOutputStream(Nomf);

			output.write(Liste);
			output.flush();
			output.close();
		} catch (IOException e) 
		{
			logger.log(Level.FATAL, e);
			throw new UncheckedIOException(e);
		}
	}
	
	
	public static void ecrireLn(String Nomf, byte[] Liste)
	{
		try { 
			// Opens in append mode and writes the separator first, so every call, even on a new
			// file, starts its data on a fresh line.
			OutputStream output = new FileOutputStream(Nomf,true);
			
			/*Ajout à la suite */
			output.write(lineSeparator.getBytes());
			output.flush();
			
			output.write(Liste);
			output.flush();
			output.close();
		} catch (IOException e) 
		{
			logger.log(Level.FATAL, e);
			throw new UncheckedIOException(e);
		}
	}
	
	
	/**
	 * Appends the whole source file to the destination in 1 KB chunks; returns true only if the
	 * copy loop finishes without an exception.
	 */
	public static boolean copierAppend(String source, String destination)
    {
        boolean resultat = false;
        
        java.io.FileInputStream sourceFile=null;
         
        java.io.FileOutputStream destinationFile=null;
 
        try
        {
             
            sourceFile=new java.io.FileInputStream(source);
 
            //Ouverture du fichier de destination en ajout
            destinationFile = new java.io.FileOutputStream(destination,true);
 
            //Lecture par segment de 1Ko
            byte buffer[]=new byte[1024 ];
 
            int nbLecture;
             
            while( (nbLecture = sourceFile.read(buffer)) != -1 )
            {
                destinationFile.write(buffer,0, nbLecture);
            }

            resultat = true;
        }
        catch(java.io.FileNotFoundException f)
        {
        	logger.log(Level.FATAL, f);
        }
        catch(java.io.IOException e)
        {
        	logger.log(Level.FATAL, e);
        }
        finally 
        {
             
            //Quoiqu'il arrive, nous fermons les flux
             
            try
            {
                // Any exception from close is caught and logged, including the case where a stream
                // was never opened and the reference is still null.
                sourceFile.close();
            }
            catch(Exception e)
            {
            	logger.log(Level.FATAL, e);
            }
             
            try
            {
                destinationFile.close();
            }
             catch(Exception e)
            {
                  logger.log(Level.FATAL, e);
            }           
             
        }
    
        return ( resultat );  
     
    }// fin copierAppend
	
	
	/**
	 * Same flow as copierAppend, but it truncates the destination and copies in 512 KB chunks.
	 */
	public static boolean copier(String source, String destination)
    {
        boolean resultat = false;
        
        java.io.FileInputStream sourceFile=null;
         
        java.io.FileOutputStream destinationFile=null;
 
        try
        {
             
            sourceFile=new java.io.FileInputStream(source);
 
            //Création du fichier de copie
            destinationFile = new java.io.FileOutputStream(destination);
 
            //Lecture par segment de 0.5Mo   
            byte buffer[]=new byte[512*1024];
 
            int nbLecture;
             
            while( (nbLecture = sourceFile.read(buffer)) != -1 )
            {
                destinationFile.write(buffer,0, nbLecture);
            }

            resultat = true;
        }
        catch(java.io.FileNotFoundException f)
        {
        	logger.log(Level.FATAL, f);
        }
        catch(java.io.IOException e)
        {
        	logger.log(Level.FATAL, e);
        }
        finally 
        {
             
            //Quoiqu'il arrive, nous fermons les flux
             
            try
            {
                sourceFile.close();
            }
            catch(Exception e)
            {
            	logger.log(Level.FATAL, e);
            }
             
            try
            {
                destinationFile.close();
            }
             catch(Exception e)
            {
                  logger.log(Level.FATAL, e);
            }           
             
        }
    
        return ( resultat );  
     
    }// fin copier
	
	
	
	
	
	//****************************************************************************************************
	//ecouteRequête dans un fichier
	public static String EcouteRequeteInFile(BufferedReader BR, Ebics_Config EbicsConf, int ValTempouMess)
	{
		// Shadows the static logger with the config's logger for this method only.
		Logger logger = EbicsConf.getLogger();

		String NomAleatoire = "";
		switch (ValTempouMess) 
		{
		case Ebics_UtilityIO.TEMP_FILE:
			// TEMP_FILE uses the timestamped builder with ".msg.rcv"; the default branch uses
			// ".msg.df".
			NomAleatoire = Ebics_UtilityIO.FileCreateTemp(EbicsConf,".msg.rcv");
			break;
		case Ebics_UtilityIO.MESSAGE_FILE:
			NomAleatoire = Ebics_UtilityIO.FileCreateMess(EbicsConf);			
			break;
		default:
			NomAleatoire = Ebics_UtilityIO.FileCreateTemp(EbicsConf,".msg.df");
			break;
		}
		
		try {			 
				File F =new File(NomAleatoire);
				OutputStream Ft = new FileOutputStream(F);
				String temp="";

				byte[] s1 = "\n".getBytes();
				// readLine strips line terminators, and each line is rewritten as UTF-8 followed
				// by "\n"; CRLF input therefore becomes LF, and a last line with no terminator
				// gains one.
				while((temp=BR.readLine())!=null)
				{
					Ft.write(temp.getBytes("UTF-8"));	
					Ft.write(s1);
				}
			
			Ft.flush();
			Ft.close();
			logger.info("-> tmpFile: "+NomAleatoire);
		} catch (Exception e) {
			logger.log(Level.FATAL, e);
			// Returns "" on failure, but the name may already have been registered with the
			// config.
			return "";
		}
		return NomAleatoire;
	}
	
	
	
	/**
	 * Uses the untimestamped 15-character builders, so the default branch gives the same result as
	 * TEMP_FILE.
	 */
	public static String EcouteRequeteInFile2(BufferedInputStream BR, Ebics_Config EbicsConf, int ValTempouMess)
	{
		String NomAleatoire = "";
		switch (ValTempouMess) {
		case Ebics_UtilityIO.TEMP_FILE:
			NomAleatoire = FileCreateTemp(EbicsConf);
			break;
		case Ebics_UtilityIO.MESSAGE_FILE:
			NomAleatoire = FileCreateMess(EbicsConf);
			break;
		default:
			NomAleatoire = FileCreateTemp(EbicsConf);
			break;
		}
		

		try {
			logger.log(Level.INFO,"Debut EcouteRequeteInFile: Recuperation du fichier" );
				File F =new File(NomAleatoire);
				OutputStream Ft = new FileOutputStream(F);
				

				byte[] s1 = "\n".getBytes();
				
				byte viBuff[] = new byte[20000];
				int viTaille = BR.read(viBuff);
			
				// read returns -1 at end of stream, so the loop ends there.
				while(viTaille > 0)
				{
					// Each chunk of up to 20000 bytes is decoded with the platform charset and
					// re-encoded as UTF-8, and "\n" is written after every chunk, so line breaks
					// appear at chunk boundaries.
					Ft.write(new String(viBuff,0,viTaille).getBytes("UTF-8"));	
					Ft.write(s1);
				 
					viTaille = BR.read(viBuff);
				}
			
			Ft.flush();
			Ft.close();
			logger.log(Level.INFO, "Fin EcouteRequeteInFile");
		} catch (Exception e) {
			logger.log(Level.FATAL, e);
			return "";
		}
		return NomAleatoire;
	}
 
	public static String replaceListChaineFichier(String FileOrigine ,String FileTmp ,String FileDestination, List<String> pListchaine, List<String> Listchaineoff) throws IOException
	{
		logger.log(Level.INFO, "replaceListChaineFichier creer : File Origine ,pListchaine ,Listchaineoff "+FileOrigine+","+pListchaine+","+Listchaineoff );
		 
		// Listchaineoff must have at least as many entries as pListchaine, or get(i) throws.
		for (int i=0; i < pListchaine.size(); i++)
		{
			replaceChaineFichier(FileOrigine,FileDestination,pListchaine.get(i),Listchaineoff.get(i)); 
			
			// Rotates the names so that later passes alternate between FileDestination and
			// FileTmp. With two patterns, pass 1 goes origin to destination and pass 2 goes
			// destination to tmp, so tmp is returned; with one pattern, destination is returned;
			// with none, the untouched tmp name comes back.
			FileOrigine=FileDestination;
			FileDestination=FileTmp;
			FileTmp=FileOrigine;	
		}
		
		return FileTmp ;
	}

	public static void replaceChaineFichier (String FileOrigine, String FileDestination, String pchaine, String chaineoff) throws IOException{
		BufferedReader in = null;
		BufferedWriter out = null;

		in = new BufferedReader (new FileReader(FileOrigine)); // fichier d'entrée
		out = new BufferedWriter (new FileWriter(FileDestination)); // fichier de sortie
		String ligne;

		// A null replacement becomes "", which deletes every match. pchaine is a regex, and "$" or
		// "\" in the replacement are treated specially by replaceAll.
		if (chaineoff==null) chaineoff="";
		while( (ligne=in.readLine()) != null) {
			// Remplacement par regex
			out.write(ligne.replaceAll(pchaine, chaineoff));
			// newLine writes the platform separator, and FileReader and FileWriter use the default
			// charset, so line endings and encoding may change.
			out.newLine();
		}

		in.close();
		out.flush();
		out.close();
	}
	
	
	public static void rmDirectory(String DirName)
	{
		 File dir = new File(DirName);
		 try 
		 {
				// This string overload prints the IOException's stack trace instead of propagating
				// it.
				rmDirectory(dir);
		 } catch (IOException e) 
		 {
				e.printStackTrace();
		 }
	}
	
	//suppression du directory_location et des fichiers et des sous-répertoires dedans
	public static void rmDirectory(File file) throws IOException {
		// Depth-first: it deletes the children, then deletes the directory if it is now empty.
		// delete results are ignored, so the message prints even when deletion fails.
		if (file.isDirectory()) {
			// directory is empty, then delete it
			if (file.list().length == 0) {
				file.delete();
				System.out.println("Directory is deleted : "
						+ file.getAbsolutePath());
			} else {
				// list all the directory contents
				String files[] = file.list();

				for (String temp : files) {
					// construct the file structure
					File fileDelete = new File(file, temp);

					// recursive delete
					rmDirectory(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (file.list().length == 0) {
					file.delete();
					System.out.println("Directory is deleted : " + file.getAbsolutePath());
				}
			}
		} else {
			// if file, then delete it
			file.delete();
			System.out.println("File is deleted : " + file.getAbsolutePath());
		}
	}


	/**
	 * The entry point does nothing.
	 */
	public static void main(String[] arg) 
	{	
	}

}// fin class
