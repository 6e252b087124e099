/*
 * Finds a station screen's name: getDefaultId reads the label resource declared for the calling
 * activity, and getName turns such an id into text, falling back to the application label.
 */
package com.ixlevan.lisbonradios;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The name a station screen goes by: its label in the manifest.
 */
public final class StationNames {
    private StationNames() {
    }

    /** the string resource of the screen's label, -1 when it has none */
    public static int getDefaultId(Context context) {
        try {
            // Only an Activity has a component to look up; a service or application context gives
            // -1.
            if (context instanceof Activity) {
                int label = context.getPackageManager()
                                   .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (label != 0) {
                    return label;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not declared
        }
        return -1;
    }

    /** the station's name, or the app's when the id is unset */
    public static String getName(Context context, int id) {
        // Both -1 and 0 fall through to the application label.
        if (id > 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
