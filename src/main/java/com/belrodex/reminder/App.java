/*
 * Stores the application context statically in onCreate, so code without a Context can call
 * getContext.
 */
package com.belrodex.reminder;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
    }

    public static Context getContext() {
        return context;
    }
}
