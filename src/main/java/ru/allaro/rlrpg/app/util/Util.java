package ru.allaro.rlrpg.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import java.util.Locale;

/**
 * Small resource helpers.
 */
public class Util {

    /**
     * Colour for a theme attribute (such as android.R.attr.textColorPrimary, resolved through
     * the context's theme) or for a colour resource id. A colour state list gives its default
     * colour.
     */
    public static int getColor(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(resId, typedValue, true)) {
            if (typedValue.resourceId != 0) {
                return ContextCompat.getColor(context, typedValue.resourceId);
            }
            return typedValue.data;
        }
        return ContextCompat.getColor(context, resId);
    }

    /**
     * The locale the resources are shown in, which follows the "lang" setting.
     */
    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
