/*
 * Answers SearchManager.getSearchableInfo under Robolectric by reading the activity's searchable
 * meta-data XML and building the SearchableInfo through the platform's own parser. As a result, a
 * SearchView in a test starts the activity that the XML names.
 */
package ru.allaro.rlrpg.app;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's search service under Robolectric (registered in robolectric.properties): as Android
 * does, it answers getSearchableInfo from the activity's "android.app.searchable" meta-data, so that
 * a SearchView sends its query to that activity.
 */
@Implements(SearchManager.class)
public class SearchHost extends ShadowSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName activity) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // GET_META_DATA is needed for the meta-data to be filled in; loadXmlMetaData then
            // opens the XML named by the android.app.searchable entry.
            XmlResourceParser xml = context.getPackageManager()
                    .getActivityInfo(activity, PackageManager.GET_META_DATA)
                    .loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
            // getActivityMetaData is not public, hence the reflective call; an activity without
            // the entry yields null, as on a device.
            return xml == null ? null : ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, activity));
        } catch (PackageManager.NameNotFoundException e) {
            // An activity unknown to the package manager is treated as not searchable.
            return null;
        }
    }
}
