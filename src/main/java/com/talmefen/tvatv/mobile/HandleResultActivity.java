/*
 * Routes activity results to registered callbacks. A result whose request code has a two-argument
 * listener goes only to that listener. Any other result goes to every non-null keyed
 * three-argument listener. In both cases the result is then passed on to the base Activity
 * handler.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class HandleResultActivity extends Activity {

	HashMap<Integer, ActivityResultListener> map = new HashMap<Integer, ActivityResultListener>();
	HashMap<Integer, ActivityResultListener2> map2 = new HashMap<Integer, ActivityResultListener2>();

	/**
	 * Passing null for a key that is already present leaves that key mapped to null, and the
	 * dispatch loop skips null entries.
	 */
	public void addResultListener(int key, ActivityResultListener l){
		if(map.containsKey(key) && l == null){
			map.remove(key);
			map.put(key, l);
		}else if(l == null){
			map.remove(key);
		}else
			map.put(key, l);
	}

	/**
	 * A null listener is ignored, so any listener already stored for that request code stays in
	 * place.
	 */
	public void addResultListener2(int reqCode, ActivityResultListener2 l){
		if(l != null)
			map2.put(reqCode, l);
	}

	public interface ActivityResultListener2{
		void onActivityResult(int resultCode, Intent data);
	}

	public interface ActivityResultListener{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A request code with its own two-argument listener bypasses all keyed listeners; only
		// codes without one are broadcast.
		if(!map2.containsKey(requestCode)){
			for (Integer key : map.keySet()) {
				ActivityResultListener l = map.get(key);
				if(l != null)
					l.onActivityResult(requestCode, resultCode, data);
			}	
			super.onActivityResult(requestCode, resultCode, data);
		}else{
			ActivityResultListener2 l = map2.get(requestCode);
			l.onActivityResult(resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
