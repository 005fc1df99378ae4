/*
 * Forces the app language chosen in the application metadata onto an activity's resources.
 */
package app.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.util.Locale;

public class ConfigHelper {
    /**
     * Re-applies the metadata's language, when one is set, to the activity's resources.
     */
    public static void apply(Activity activity) {
        String language = ((ApplicationContext) activity.getApplicationContext()).metadata.MetadataSetting.Language;
        // A null or empty language leaves the device locale in place.
        if (!TextUtils.isEmpty(language)) {
            Resources resources = activity.getResources();
            Configuration config = resources.getConfiguration();
            // The configuration is changed in place and then pushed back with the current display
            // metrics, so resource lookups through this activity use the new locale.
            config.setLocale(new Locale(language));
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
