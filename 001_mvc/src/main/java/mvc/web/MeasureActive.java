/*
 * Gives access to the shared sampling thread. Reading samples restarts the thread if it has
 * stopped, and the add and delete calls adjust its message count.
 */
package mvc.web;

import java.util.ArrayList;

public class MeasureActive {

	public static long _lastAccess;
	public static MeasureThread _thread;

	static{
		_lastAccess = 0L;
		_thread = null;
	}
	
	public MeasureActive(){
		if(_thread==null) _thread = new MeasureThread();
	}
	
	synchronized public ArrayList<MeasureElt> getMeasure(){
		// A thread made by the constructor has not been started, so the first call replaces it
		// with a started one.
		if(!_thread.isAlive()){
			_thread = new MeasureThread();
			_thread.start();
		}
		MeasureThread thread = _thread;
		ArrayList<MeasureElt> mesure = MeasureThread.getMeasure();
		return mesure; 
	}

	synchronized public void ebxMessAdd(){
		_thread.cnt(+1);
	}

	synchronized public void ebxMessDelete(){
		_thread.cnt(-1);
	}	
	
	
}
