/*
 * Checks whether Vitamio's native library is ready by calling Vitamio.isInitialized off the
 * calling thread. The result is kept in a static in-memory flag, and by two of the three entry
 * points also in a private SharedPreferences boolean. init with a callback consults only the
 * in-memory flag. showInit consults only the saved flag and blocks the screen with a progress
 * dialog while it checks.
 */
package com.talmefen.tvatv.mobile.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import io.vov.vitamio.Vitamio;

public class MyVitamioInitiator {
    private static boolean inited = false;
	private static final String VitamioSettings = "vitamio_settings";
	/**
	 * When the in-memory flag is already set, the callback runs at once on the caller's thread.
	 * Otherwise it runs on the new thread after the check, whether or not the check succeeded.
	 */
	public static void init(final Context context,final Runnable aftersucced){
		if(inited == true){
			if(aftersucced!=null) aftersucced.run();
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				inited = Vitamio.isInitialized(context);
				if(aftersucced!=null) aftersucced.run();
			}
		}).start();
	}
	public static void init(final Context context){
		// The saved value read here is replaced at once. The saved flag is cleared before the
		// background check, which writes the fresh result when it finishes.
		inited = getInitedStat(context);
		inited = false;
		saveInitedStat(context, inited);
		if(inited == false){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					inited = Vitamio.isInitialized(context);
					saveInitedStat(context, inited);
				}
			}).start();
		}
	}
	
	/**
	 * Must be called on the UI thread with a context that can host a dialog, since AsyncTask
	 * callbacks and the ProgressDialog run there. If the saved flag is set, afterSuccess runs at
	 * once instead.
	 */
	public static void showInit(final Context context,final Runnable afterSuccess){
		inited = getInitedStat(context);
		// The decision rests on the saved flag alone, so a stale true skips the check entirely.
		if(inited && afterSuccess!=null) afterSuccess.run();
		if(inited == false){
			final ProgressDialog pdlg = new ProgressDialog(context);
			new AsyncTask<Object, Object, Boolean>() {
				
				protected void onPreExecute() {
					pdlg.setCancelable(false);
					pdlg.setMessage("初始化软解");
					pdlg.show();
				};
				protected Boolean doInBackground(Object... params) {
					return Vitamio.isInitialized(context);
				};

				protected void onPostExecute(Boolean inited) {
					pdlg.dismiss();
					// The parameter shadows the static field, so the class name is needed to
					// update the field.
					MyVitamioInitiator.inited = inited;
					saveInitedStat(context, inited);
					if(inited){
						if(afterSuccess!=null){
							afterSuccess.run();
						}else{
							Toast.makeText(context, "Initiation success",Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(context, "Initiation failed",Toast.LENGTH_LONG).show();
					}
				}
				
			}.execute();
			
		}
	}

	
    /**
     * commit writes synchronously. Its callers include the background thread started by init.
     */
    private static void saveInitedStat(Context con,boolean inited){
		SharedPreferences sp = con.getSharedPreferences(VitamioSettings, Context.MODE_PRIVATE);
		if(sp!=null){
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("vitamio_so_inited", inited);
			ed.commit();
		}
	}
	
	/**
	 * Returns false when no preferences object is available or the key has never been saved.
	 */
	public static boolean getInitedStat(Context con){
		boolean ret = false;
		SharedPreferences sp = con.getSharedPreferences(VitamioSettings,Context.MODE_PRIVATE);
		if(sp!=null){
			ret = sp.getBoolean("vitamio_so_inited", false);
		}
		return ret;
	}
}
