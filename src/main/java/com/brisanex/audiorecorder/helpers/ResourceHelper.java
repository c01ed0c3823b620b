/*
 * Looks up a color attribute, such as colorPrimary, in the theme declared for the application, and
 * returns the caller's default when the theme does not define it.
 */
package com.brisanex.audiorecorder.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResourceHelper {

    public static int getThemeColor(Context context, int attributeInt, int defValue) {
        Context theContext = context;
        int returnColor = 0;
        TypedArray arr = null;
        String pckg = context.getPackageName();

        try {
            // A context for the app's own package gets the application-level theme from
            // ApplicationInfo, so the lookup does not depend on the theme, if any, of the passed
            // context, such as a service.
            theContext = context.createPackageContext(pckg, 0);
            theContext.setTheme(context.getPackageManager().getApplicationInfo(pckg, 0).theme);

            //get associated typedArray
            arr = theContext.getTheme().obtainStyledAttributes(new int[] {attributeInt});

            //get defined color from the typedArray
            returnColor = arr.getColor(0, defValue);
            arr.recycle();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return returnColor;
    }
}
