// Stand-in for the WeChat SDK's WXWebpageObject, used here because no registry serves it.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
