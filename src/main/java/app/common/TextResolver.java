/*
 * Turns names of the form "@string/name" into the matching string resource text.
 */
package app.common;

import android.content.Context;

public class TextResolver {
    /**
     * "@string/x" gives that string resource; any other name is returned as it is.
     */
    public static String resolve(Context context, String name) {
        if (name != null && name.startsWith("@string/")) {
            // substring(8) drops the eight characters of "@string/"; an unknown name gives id 0
            // and falls through, so the name is returned unchanged, prefix included.
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return name;
    }
}
