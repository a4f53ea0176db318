/*
 * Loads two raw sound resources into a SoundPool when constructed and plays them by name on
 * request. The map from name to pool ID is filled once, in the constructor.
 */
package com.talmefen.tvatv.mobile.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralteza.homestar.mobile.R;

import java.util.HashMap;

public class MySoundTool {
	SoundPool sp;
	HashMap<String, Integer> soundIds=new HashMap<String, Integer>();
	Context context;
	int vol=3;
	public MySoundTool(Context cont){
		this.context=cont;
		sp=new SoundPool(vol, AudioManager.STREAM_MUSIC  , 0);
		int id=sp.load(context, R.raw.camera, 100);
		soundIds.put("camera", id);
		id=sp.load(context, R.raw.message, 100);
		soundIds.put("message", id);
	}
	
	public void playCamera(){
		
		// Both keys are put in the constructor, so this lookup does not return null.
		int id=soundIds.get("camera");
		sp.play(id, vol, vol, 100, 0, 1);
	}
	
	public void playMessage(){
		int id=soundIds.get("message");
		sp.play(id, vol, vol, 100, 0, 1);
	}
}
