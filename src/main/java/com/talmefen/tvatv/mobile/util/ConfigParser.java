/*
 * Reads an XML file from the app's assets and collects the text of each element named string into
 * a map keyed by that element's name attribute. The constructor stores the Context, and each
 * getConfig call then parses one file from scratch, with nothing cached between calls.
 */
package com.talmefen.tvatv.mobile.util;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser {
	Context context;
	public Map<String, String> getConfig(String configFile){
		try (InputStream is=context.getAssets().open(configFile)) {
			XmlPullParser pullparser = Xml.newPullParser();
			pullparser.setInput( is, "UTF-8" );
			
			int event = pullparser.next();//获取事件类型
			Map<String, String>map=new HashMap<String,String>();
			while (event != XmlPullParser.END_DOCUMENT) {
			    switch (event) {
			        case XmlPullParser.START_DOCUMENT:
			        	map=new HashMap<String,String>();
			            break;
			        case XmlPullParser.START_TAG:
			            // Tags are matched by name at any depth, so <resources><string
			            // name="mode">demo</string></resources> yields {mode=demo}, and nextText
			            // leaves the parser on the closing tag.
			            if (pullparser.getName().equals("string")){
			                String name=pullparser.getAttributeValue("", "name");
			                String value=pullparser.nextText();
			                
			                // A missing or empty name attribute drops the entry, and a repeated
			                // name keeps the later value.
			                if(null!=map && null!=name && !name.equals("")){
			                	map.put(name, value);
			                }
			            }
			            break;
			        case XmlPullParser.END_TAG:
			        	break;
			    }
			    event = pullparser.next();//进入下一个元素并触发相应事件
			} 
			return map;
		}catch(IOException e){
			e.printStackTrace();
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Reached only after an IO or parse failure, so callers get null rather than a partial
		// map.
		return null;
	}
	
	public ConfigParser(Context context){
		this.context=context;
	}
}
