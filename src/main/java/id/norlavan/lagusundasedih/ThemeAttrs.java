/*
 * Static helpers that resolve theme attributes through a TypedValue. getColor follows references
 * to a colour literal and gives -1 otherwise, resolveResId stops at the reference itself, and
 * accentColor and tint build on getColor.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and style references from a context's theme.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour of a colour attribute, or -1 when the theme has none. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; a colour state list or drawable
        // fails the type check and gives -1.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /** The resource an attribute refers to, such as a style, or 0 when the theme has none. */
    static int resolveResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference, so data holds the referred resource id rather
        // than its value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context themedContext(Context context, int themeRes) {
        // Views inflated or styled through the wrapper use themeRes on top of the context's own
        // theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's accent colour, which the toolbar's icons and text are drawn in. */
    static int accentColor(Context context) {
        return getColor(context, R.attr.colorAccent);
    }

    /** The colour of controls that are off, or the fallback when the theme has none. */
    static int tint(Context context, int fallback) {
        int color = getColor(context, R.attr.colorControlNormal);
        return color != -1 ? color : fallback;
    }
}
