/*
 * Every _delay milliseconds, records JVM memory, the live thread count and the current message
 * count into a shared list of at most _maxElt entries. Sampling ends when _bStop is set or when no
 * getMeasure call has come for _maxElt seconds, and the list is then cleared. All state is static,
 * so every instance shares one list and counter, guarded by LOCK.
 */
package mvc.web;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MeasureThread extends Thread {

	public static long _delay;
	public static long _maxElt;
	public static boolean _bStop;
	public static ArrayList<MeasureElt> _measure ;
	public static long _lastAccess;
	public static int _nbMess;

	// verrou partagé protégeant _measure et _nbMess
	private static final Lock LOCK = new ReentrantLock();

	
	static{
		_delay = 500L;
		_maxElt = 480;
		_bStop = false;
		_measure = new ArrayList<MeasureElt>();
		_lastAccess = 0L;
		_nbMess = 0;
	}

	MeasureThread(){
	}
	
	@Override
  public void run() {
		
		_lastAccess = System.currentTimeMillis();
	  // With _maxElt at 480, the loop ends 480,000 ms (eight minutes) after the most recent
	  // getMeasure call.
	  while (!_bStop && ((System.currentTimeMillis()-_lastAccess)<=(_maxElt*1000))) {
	        try {
	          Thread.sleep(_delay);

	          Lock lock = LOCK;
	          MeasureElt elt = null;
  				// If the lock is not obtained within two seconds, this tick records no sample.
  				if(lock.tryLock(2, TimeUnit.SECONDS)){
  			              
	  		     elt= new MeasureElt();
	  	          elt.freeMem=Runtime.getRuntime().freeMemory();
	  	          elt.totalMem=Runtime.getRuntime().totalMemory();
	  	          elt.maxMem=Runtime.getRuntime().maxMemory();
	  	          
	  	          // count the active threads
	  	          ThreadGroup tg = Thread.currentThread().getThreadGroup();
	  	          // crawl up the tree to find the top ThreadGroup
	  	          while (tg.getParent() != null)
	  	                  tg = tg.getParent();
	  	          // create storage for sufficient number of threads
	  	          Thread[] t = new Thread[tg.activeCount()];
	  	          // recursively enumerate all threads
	  	          tg.enumerate(t);
	  	          elt.nbprocess=t.length;
	  	  
	  	          elt.nbMess = _nbMess;
	  	          
	  	          _measure.add(elt);
	            // Each add is followed by removing the oldest entry once the list reaches 480, so
	            // it holds at most 479 samples, about four minutes at 500 ms.
	            if (_measure.size()>=_maxElt)
	            {
	              _measure.remove(0); 
	            }
	  	          
	  	          lock.unlock();
  				}

	        } catch (InterruptedException ex) {
	        	// An interrupt ends the loop by setting _bStop.
	        	_bStop = true;
	        }

	    }
	    try {
				Lock lock = LOCK;
        if(lock.tryLock(2, TimeUnit.SECONDS)){
					_measure.clear();
					lock.unlock();
				}
	    } catch (InterruptedException ex) {
      	_bStop = true;
	    }
	    
  }
	
	public int cnt(int value){
		Lock lock = LOCK;
		try {
			if(lock.tryLock(2, TimeUnit.SECONDS)){
				_nbMess += value;
				// The count is held at zero or above. If the lock is not obtained, the change is
				// dropped, but the current count is still returned.
				if(_nbMess<0) _nbMess = 0;
				lock.unlock();
			}
		} catch (InterruptedException ex) {
			_bStop = true;
		}
		return _nbMess;
			
	}

	public static ArrayList<MeasureElt> getMeasure(){
		ArrayList<MeasureElt> mesure= null;
		Lock lock = LOCK;
		try {
			if(lock.tryLock(2, TimeUnit.SECONDS)){
				// Returns a shallow copy, or null if the lock is not obtained within two seconds.
				// A successful call also resets the idle timer that keeps run going.
				mesure= (ArrayList<MeasureElt>) _measure.clone();
				_lastAccess=System.currentTimeMillis();
				lock.unlock();
			}
		} catch (InterruptedException ex) {
			_bStop = true;
		}
    return mesure;
	}
	
}
