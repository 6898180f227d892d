// Stand-in for the Tencent QQ SDK's UiError, used here because no registry serves it.
package com.tencent.tauth;

public class UiError {
}
