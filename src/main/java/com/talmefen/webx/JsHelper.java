/*
 * Turns callback text and arguments into javascript: URLs that a WebView runs through loadUrl, and
 * reads returncode values from "name=value" text. handleCallbackStringParams quotes and joins
 * arguments, handleCallbackString builds the URL, and the run methods load it only when one
 * results.
 */
package com.talmefen.webx;

import android.webkit.WebView;

import com.talmefen.util.DEBUG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Javascript Helper , call javascript functions in WebView
 * 
 * 回调方法参数支持可变长的参数 可变长要在函数以后
 */
public class JsHelper {

	/**
	 * 解析此种类型字串 "window.returnObject.returnCode('returnValue={returncode:0}');”
	 * 获取"="之后的返回值
	 * 
	 * @param complextext
	 * @return
	 */
	public static String handleReturnCode(String complextext) {
		
		String usable = complextext;
		int index1 = complextext.indexOf("=");
		// Keeps the text after the first '='; with no '=' or nothing after it, the whole input is
		// returned. For example, "returnValue={returncode:0}" gives "{returncode:0}".
		if (index1 != -1 && complextext.length() > index1 + 1) {
			usable = complextext.substring(index1 + 1).trim();
		}

		return usable;
	}

	/**
	 * 转义字符串中的引号
	 * 
	 * @param source
	 * @param quota
	 * @return
	 */
	public static String transferString(String source, String quota) {
		String ret = null;
		// Puts a backslash before each quote, then turns a doubled backslash back into one, so
		// it\'s stays it\'s; any other quota means double quotes.
		if (quota.equals("'"))
			ret = source.replaceAll("[']", "\\\\'").replaceAll(
					"[\\\\]{2}'", "\\\\'");
		else
			ret = source.replaceAll("[\"]", "\\\\\"").replaceAll(
					"[\\\\]{2}\"", "\\\\\"");
		return ret;
	}

	/**
	 * 转化 “window.returnObject.SWITCHITEM('returnValue={returncode:0}');”
	 * 为 returnCode
	 * 
	 * @param complextext
	 * @return
	 */
	public static int parseReturnCode(String complextext) {
		// Stays 0 when the text is not a JSON object or has no returncode; "{returncode:3}" yields
		// 3.
		int iRet = 0;
		String usable = complextext;
		int index1 = complextext.indexOf("=");
		if (index1 != -1 && complextext.length() > index1 + 1) {
			usable = complextext.substring(index1 + 1).trim();
		}
		DEBUG.d("AAA", usable);
		try {
			JSONObject jso = new JSONObject(usable);
			if (jso.has("returncode")) {
				iRet = jso.optInt("returncode", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iRet;
	}

	/**
	 * A String javascript,符合''引号规则
	 * 
	 * 返回一个正确的处理过的String js
	 * 
	 * @param js
	 * @param args
	 * @return
	 */
	public static String handleCallbackStringParams(String js, Object... args) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object one : args) {
			if (i > 0) {
				sb.append(",");
			}
			if (one instanceof String) {
				sb.append("'" + escapeJsString((String) one) + "'");
			} else {
				// Non-strings are added as written, so null becomes null and numbers stay
				// unquoted; ("ab", 2) gives 'ab',2.
				sb.append(one + "");
			}
			i++;
		}
		return handleCallbackString(js, sb.toString());
	}

	/**
	 * Encodes a value as the body of a quoted javascript string literal
	 */
	private static String escapeJsString(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%'
					|| c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 回调处理
	 * 
	 * @return
	 */
	public static String handleCallbackString(String js, String arg) {

		String script = null;
		// Null, empty, "null" or "undefined" text yields null, and the run methods then load
		// nothing.
		if (js != null && !"".equals(js) && !"null".equals(js)
				&& !"undefined".equals(js)) {
			// 没有javascript:前缀时补上
			if (!js.startsWith("javascript:")) {
				// 函数定义片断，以参数调用
				if (js.startsWith("function")) {
					// Function text is called with arg, or null if arg is empty: "function(r){}"
					// with "1" gives "javascript:(function(r){})(1)"; other branches ignore arg.
					script = "javascript:(" + js + ")("
							+ (arg.equals("") ? "null" : arg) + ")";
				} else {
					script = "javascript:" + js;
				}
			} else {
				script = js;
			}
		}
		return script;
	}

	/**
	 * 
	 * 以参数回调函数名
	 * 
	 */
	public static void runCallbackInWebview(WebView web, String js, String arg) {

		if (web != null) {
			js = handleCallbackString(js, arg);
			if (js != null) {
				web.loadUrl(js);
			}
		}
	}

	public static void runJsInWebview(WebView web, String js) {
		if (web != null && js != null) {
			js = handleCallbackString(js, "null");
			if (js != null && !"".equals(js)) {
				web.loadUrl(js);
			}
		}
	}
}
