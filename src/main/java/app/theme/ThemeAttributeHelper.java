/*
 * Resolves a colour state list or drawable from a styled attribute. It first loads the referenced
 * resource through AppCompatResources, and otherwise falls back to the TypedArray's own getter.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.resources2.AppCompatResources;

public class ThemeAttributeHelper {

    public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            // Only a nonzero resource id is loaded this way; an inline value, or a null load
            // result, falls through to the TypedArray.
            if (resId != 0) {
                ColorStateList colorStateList = AppCompatResources.loadColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        // Also reached when the attribute is absent, in which case the TypedArray returns null.
        return a.getColorStateList(index);
    }

    public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
        if (a.hasValue(index)) {
            int resId = a.getResourceId(index, 0);
            // Same order as for colours: a nonzero reference goes through AppCompatResources
            // first, and a null result falls through.
            if (resId != 0) {
                Drawable drawable = AppCompatResources.loadDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return a.getDrawable(index);
    }
}
