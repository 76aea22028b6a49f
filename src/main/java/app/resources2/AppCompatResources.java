/*
 * Loads ColorStateList and Drawable resources across API levels. On API 23 and above, colors come
 * straight from Context.getColorStateList. Below that, loadColorStateList checks a per-Context
 * cache, then parses the resource XML itself. It falls back to ContextCompat only when the
 * resource is a plain color or parsing fails. Cache entries hold the Configuration they were made
 * under and are dropped once it no longer matches.
 */
package app.resources2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import android.support.v4.content.ContextCompat;
import res.xml.ColorStateLists;

public final class AppCompatResources {

    private static final String TAG = "AppCompatResources";

    /**
     * Gives each thread one reusable TypedValue for isColorResource, so a lookup does not allocate
     * one every time.
     */
    private static final ThreadLocal<TypedValue> tlsTypedValue = new ThreadLocal<>();

    /**
     * Weak keys let a Context's cache be collected once nothing else holds that Context.
     */
    private static final WeakHashMap<Context, SparseArray<CachedColorStateList>> colorStateListCaches
            = new WeakHashMap<>(0);

    /**
     * Guards the WeakHashMap and the SparseArrays inside it, neither of which is synchronized.
     */
    private static final Object cacheLock = new Object();

    private static void cacheColorStateList(Context context,
                                            int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            final WeakHashMap<Context, SparseArray<CachedColorStateList>> cache = colorStateListCaches;
            SparseArray<CachedColorStateList> entries = cache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                cache.put(context, entries);
            }
            // append is fastest for increasing keys and otherwise acts like put, replacing any
            // entry already stored for resId.
            entries.append(resId, new CachedColorStateList(colorStateList,
                    context.getResources().getConfiguration()));
        }
    }

    /**
     * Returns null on a miss or when the entry was made under a different Configuration, such as
     * before a rotation. The stale entry is removed so that the caller inflates and caches the
     * list again.
     */
    private static ColorStateList getCachedColorStateList(Context context,
                                                          int resId) {
        synchronized (cacheLock) {
            final SparseArray<CachedColorStateList> entries = colorStateListCaches.get(context);
            if (entries != null && entries.size() > 0) {
                final CachedColorStateList entry = entries.get(resId);
                if (entry != null) {
                    // Compare the entry's configuration with the current configuration

                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }
                    // If we reach here then the entry has been invalidated, so remove it
                    entries.remove(resId);
                }
            }
        }
        return null;
    }

    public static ColorStateList loadColorStateList(Context context,
            int resId) {
        // If the framework can handle this call, call through.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        // Lookup order below API 23: the cache, then this class's own XML parsing with the result
        // cached, then ContextCompat.
        final ColorStateList tint = getCachedColorStateList(context, resId);
        if (tint != null) {
            return tint;
        }

        final ColorStateList stateList = inflateColorStateList(context, resId);
        if (stateList != null) {
            cacheColorStateList(context, resId, stateList);
            return stateList;
        }

        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get()
                .getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = tlsTypedValue.get();
        if (tv == null) {
            tv = new TypedValue();
            tlsTypedValue.set(tv);
        }
        return tv;
    }

    /**
     * Returns null both for plain color values and for parse failures. Either way,
     * loadColorStateList hands the id to ContextCompat and caches nothing.
     */
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorResource(context, resId)) {
            // If the resource is a color, just return null
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateLists.parseColorStateList(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e(TAG, "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(Context context, int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();
        // resolveRefs true follows references to the final value, so a color defined through
        // another color reference still counts as a color. A missing id throws here, before the
        // try in inflateColorStateList.
        r.getValue(resId, value, true);
        // The range of color types covers every literal color format, so only XML selector
        // resources reach the parser.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    private static class CachedColorStateList {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CachedColorStateList(ColorStateList colorStateList,
                             Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }


}
