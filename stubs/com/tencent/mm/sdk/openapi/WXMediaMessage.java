// Stand-in for the WeChat SDK's WXMediaMessage: the shared message's content and description.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
