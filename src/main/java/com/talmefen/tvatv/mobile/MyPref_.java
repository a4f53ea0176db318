/*
 * Reads and writes the keys declared in MyPref within the private preferences file "MyPref". Each
 * reader method returns a field object bound to its key and the default from MyPref, and edit()
 * returns an editor whose methods return typed fields for the same keys. Key strings and defaults
 * must stay identical between the reader, the editor and MyPref, or reads and writes will address
 * different entries.
 */
package com.talmefen.tvatv.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

public final class MyPref_ extends SharedPreferencesHelper {

 /**
  * MODE_PRIVATE limits the file to this app; every instance built from any context opens the same
  * file.
  */
 public MyPref_(Context context) {
        super(context.getSharedPreferences("MyPref", Context.MODE_PRIVATE));
    }
    
 /**
  * Each call returns a new editor over the same SharedPreferences.
  */
 public MyPrefEditor_ edit() {
   return new MyPrefEditor_(getSharedPreferences());
 }
    
 public StringPrefField deviceName() {
   return stringField("deviceName", "");
 }
    
 public StringPrefField gpsInfo() {
   return stringField("gpsInfo", "");
 }
    
 /**
  * -1 matches the default declared in MyPref.
  */
 public IntPrefField lastJujiIndex() {
   return intField("lastJujiIndex", -1);
 }
    
 public LongPrefField lastPlayLoc() {
   return longField("lastPlayLoc", 0L);
 }
    
 public StringPrefField lastPlayUrl() {
   return stringField("lastPlayUrl", "");
 }
    
 public StringPrefField lastRemoteServer() {
   return stringField("lastRemoteServer", "");
 }
    
 public BooleanPrefField publish() {
   return booleanField("publish", true);
 }
    
 public BooleanPrefField saveToPhoto() {
   return booleanField("saveToPhoto", true);
 }
    
 public StringPrefField userId() {
   return stringField("userId", "");
 }
    
 public StringPrefField userName() {
   return stringField("userName", "");
 }
    
 /**
  * The self-referencing type parameter lets each put on a returned field hand back this editor, so
  * several writes can be chained before they are applied.
  */
 public static final class MyPrefEditor_ extends EditorHelper<MyPrefEditor_> {

  /**
   * Package-private, so code outside this package can obtain an editor only through edit().
   */
  MyPrefEditor_(SharedPreferences sharedPreferences) {
    super(sharedPreferences);
  }
    
  public StringPrefEditorField<MyPrefEditor_> deviceName() {
    return stringField("deviceName");
  }
    
  public StringPrefEditorField<MyPrefEditor_> gpsInfo() {
    return stringField("gpsInfo");
  }
    
  public IntPrefEditorField<MyPrefEditor_> lastJujiIndex() {
    return intField("lastJujiIndex");
  }
    
  public LongPrefEditorField<MyPrefEditor_> lastPlayLoc() {
    return longField("lastPlayLoc");
  }
    
  public StringPrefEditorField<MyPrefEditor_> lastPlayUrl() {
    return stringField("lastPlayUrl");
  }
    
  public StringPrefEditorField<MyPrefEditor_> lastRemoteServer() {
    return stringField("lastRemoteServer");
  }
    
  public BooleanPrefEditorField<MyPrefEditor_> publish() {
    return booleanField("publish");
  }
    
  public BooleanPrefEditorField<MyPrefEditor_> saveToPhoto() {
    return booleanField("saveToPhoto");
  }
    
  public StringPrefEditorField<MyPrefEditor_> userId() {
    return stringField("userId");
  }
    
  public StringPrefEditorField<MyPrefEditor_> userName() {
    return stringField("userName");
  }
    
 }
}
