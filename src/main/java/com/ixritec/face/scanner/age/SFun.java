/*
 * Both methods use the same private preferences file "sfun"; setVar uses apply, so the new value
 * can be read at once while the disk write finishes in the background.
 */
package com.ixritec.face.scanner.age;

import android.content.Context;
import android.content.SharedPreferences;

/** Named values kept across restarts of the app. */
public class SFun {

    private final SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("sfun", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when it was never set. */
    public String getVar(String name) {
        return prefs.getString(name, "");
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }
}
