/*
 * An empty Activity subclass with no behaviour of its own.
 */
package com.talmefen.test;

import android.app.Activity;

public class Test extends Activity {
}
