package nl.selvoto.travelguide.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class ActivityResolver {

    /**
     * The activity the manifest declares for a class: the class itself, or an alias's target.
     * An undeclared class stays as it is.
     */
    public static Class resolve(Context context, Class activityClass) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
        } catch (Exception e) {
            return activityClass;
        }
    }
}
