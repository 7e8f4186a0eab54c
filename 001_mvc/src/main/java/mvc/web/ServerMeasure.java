package mvc.web;

public class ServerMeasure {
	// dernier timestamp sauvé
	private long	_timestamp = 0;
	private long _freeMemory = 0;
	private long _totalMemory = 0;
	private long _maxMemory = 0;

	/**
	 * storeTime.
	 * On stocke l'heure actuelle dans _timestamp.
	 */
	public synchronized void storeTime(){
		_timestamp = System.currentTimeMillis();
	}

	/**
	 * get_timestamp.
	 * @return timestamp
	 */
	public long get_timestamp() {
		return _timestamp;
	}

	/**
	 * getTimestamp.
	 * Retourne la durée depuis le timestamp précédent au format mn:ss.mmm
	 */
	public synchronized String getTimestamp(){
		long tps = System.currentTimeMillis();
		
		// Until storeTime() is called, _timestamp is 0 and the duration counts from the epoch.
		return("duree: "+getMSTimeStr(tps - _timestamp)); 
	}

	/**
	 * storeMem.
	 * stocke l'état courant de la mémoire.
	 */
	public synchronized void storeMem(){
		_freeMemory = Runtime.getRuntime().freeMemory();
		_totalMemory = Runtime.getRuntime().totalMemory();
		_maxMemory = Runtime.getRuntime().maxMemory();
	}

	/**
	 * getMem.
	 * @return l'état actuel de la mémoire.
	 */
	public synchronized String getMem(){
		long 		freeMem, totalMem, maxMem;
		String 	str;
			
		// Recupere l'usage de la mémoire
		freeMem = Runtime.getRuntime().freeMemory();
		totalMem = Runtime.getRuntime().totalMemory();
		maxMem = Runtime.getRuntime().maxMemory();

		str = "";
		// The divisions are integer, so "Ko" means whole thousands of bytes, truncated, and
		// Math.round changes nothing.
		str += "free :"+getLongStr(Math.round(freeMem / 1000))+" Ko";
		str += " / total:"+getLongStr(Math.round(totalMem / 1000))+" Ko";
		str += "  (max:"+getLongStr(Math.round(maxMem / 1000))+" Ko)";
		
		return(str);
	}

	/**
	 * getMemUsage.
	 * Retourne l'usage mémoire par rapport à l'état stocké avec la fonction storeMem().
	 */
	public synchronized String getMemUsage(){
		long 		freeMem, totalMem, maxMem, initial, current;
		String 	str;
			
		// Recupere l'usage de la mémoire
		freeMem = Runtime.getRuntime().freeMemory();
		totalMem = Runtime.getRuntime().totalMemory();
		maxMem = Runtime.getRuntime().maxMemory();

		str = "";
		// Affiche l'usage de la mémoire du programme
		initial = _totalMemory - _freeMemory;
		current = totalMem - freeMem;
		str += "usage: "+getLongStr((current-initial) / 1000)+" Ko";

		if(maxMem != _maxMemory){
			str += "   (dispo:"+getLongStr((maxMem - _maxMemory) / 1000)+" Ko)";
		}
		return(str);
	}

	/**
	 * getProcess.
	 * Retourne le nombre de threads actifs.
	 */
	public synchronized String getProcess(){
		String str = "";

		// List des threads
		ThreadGroup tg = Thread.currentThread ().getThreadGroup ();
		while(tg.getParent () != null) tg = tg.getParent ();
		// The loop above walks up to the root group, so the count covers all live threads of the
		// JVM. It is the array size from activeCount(), which is an estimate.
		Thread t[] = new Thread[tg.activeCount ()];
		tg.enumerate (t);
		str = "NbProcess: "+t.length;

		return(str);
	}

	/**
	 * getLongStr.
	 * Formate un Long avec des espaces comme séparateur de milliers.
	 * @return 	le nombre formater en String.
	 */
	private String getLongStr(long value){
		String str;
		long val, val2;

		str = "";
		val = value;
		// Digits are grouped by thousands with spaces, and every group after the first is padded
		// to three digits. 1234567 gives "1 234 567", 5007 gives "5 007", and -42 gives "-42".
		// Millions are not split further, so 1234567890 gives "1234 567 890".
		if(val < 0){ str += "-"; val *= -1; }
		val2 = val / 1000000;
		if(val2 > 0) str += ""+val2+" ";
		val = val % 1000000;
		val2 = val / 1000;
		if(str.endsWith(" ")) str += String.format("%03d ", val2);
		else if(val2 > 0) str += ""+val2+" ";
		val = val % 1000;
		if(str.endsWith(" ")) str += String.format("%03d", val);
		else str += ""+val;
		
		return(str);
	}
	
	/**
	 * getMSTimeStr.
	 * Formate et retourne le millisecondes renseigné en paramètre au format mn:ss.mmm
	 * @param timems 	temps en millisecondes.
	 * @return 		temps formaté en mn:ss.mmm
	 */
	private String getMSTimeStr(long timems){
		long seconds, minute, milli;
		String str = "";
		
		// Example: 125034 ms gives "02:05.034". Minutes are not wrapped into hours.
		seconds = timems / 1000;
		minute = seconds / 60;
		seconds = seconds % 60;
		milli = timems % 1000;
		if(minute < 10) str += "0";
		str += ""+minute;
		str += ":";
		if(seconds < 10) str += "0";
		str += ""+seconds;
		str += ".";
		if(milli < 100) str += "0";
		if(milli < 10) str += "0";
		str += ""+milli;
		
		return(str);
	}
	

}
