// Stand-in for the Sina Weibo share SDK's ImageObject, used here because no registry serves it.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public byte[] imageData;
}
