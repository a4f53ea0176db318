/*
 * An activity whose only behaviour is the default creation step.
 */
package com.talmefen.tvatv.mobile;

import android.app.Activity;
import android.os.Bundle;

@Deprecated
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
