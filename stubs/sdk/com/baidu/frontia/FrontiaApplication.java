// Stand-in for the Baidu Frontia SDK's FrontiaApplication, used here because no registry serves it.
package com.baidu.frontia;

import android.app.Application;

/** The application base class the push SDK expects; it adds nothing to Application. */
public class FrontiaApplication extends Application {
}
