// Stand-in for the Sina Weibo share SDK's TextObject, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
