// Stand-in for the Sina Weibo share SDK's Util, used here because no registry serves it.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Util {
    /** A new id for a shared object. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
