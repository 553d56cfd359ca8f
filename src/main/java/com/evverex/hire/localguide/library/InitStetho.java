/*
 * Holds an initStetho entry point whose body does nothing with the given context.
 */
package com.evverex.hire.localguide.library;

import android.content.Context;

public class InitStetho {
    static public void initStetho(Context ctx) {
    }
}
