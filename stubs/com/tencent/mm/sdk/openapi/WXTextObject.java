// Stand-in for the WeChat SDK's WXTextObject: the text content of a shared message.
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;
}
