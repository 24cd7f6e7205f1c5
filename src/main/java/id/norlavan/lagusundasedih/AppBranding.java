/*
 * Reads what a page brands itself with: the theme's accent colour and the name a share uses.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;

/**
 * The app's branding in what a page shows and shares.
 */
final class AppBranding {
    private AppBranding() {
    }

    /**
     * Read through ThemeAttrs from the given context's theme, so it follows that page's theme.
     */
    static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }

    /**
     * What a share names when there is no track to describe: the app's name. Shares are plain
     * text, so the accent colour does not show in them.
     */
    static String getShareTag(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
