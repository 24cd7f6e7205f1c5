/*
 * Gives every page one start-up path: onCreate sets the layout and the Up button, onPostCreate
 * passes the primary colour to onToolbarSwatchReady and then posts onDelayedAdLoad, and Up goes to
 * a parent page named by its class. Subclasses supply the layout, the parent names and the flags
 * that decide whether the Up button shows.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: sets the page's content through setContentView(), shows its title and
 * Up button in the action bar, and tells the page the toolbar's colours once they are known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of the given style (the theme's appStyle attribute); the
     * parent page can be reached only under the "material" style.
     */
    public static class NavigationHelper {
        /**
         * True only when the theme resolves appStyle and its string equals style; when the
         * attribute is missing, resolveAttribute returns false and the comparison is skipped.
         */
        public boolean isReachable(Context context, String style) {
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(R.attr.appStyle, value, true)
                    && style.equals(String.valueOf(value.string));
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Sets the page's layout. */
    protected abstract void setContentView();

    /** toolbarColor and indicatorColor are -1 where the theme gives none. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int indicatorColor);

    /** Called once the page is shown, when ads may load; ads show nothing here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is in place before the action bar is read below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, or with the toolbar turned off, the Up button is left as the
        // theme sets it.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** The page's own onCreate has run, so its views exist when it hears the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the toolbar colour is read from the theme; the indicator colour is always passed as
        // -1.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view's queue runs onDelayedAdLoad on the main thread after the
        // creation callbacks have returned, not inside them.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up starts the first page of getParentClassNamesArray() that is not this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Example: with parents {A, B} on page A, B is started; on any other page, A is.
            // CLEAR_TOP brings back a running copy of that page and drops the pages above it.
            for (String name : getParentClassNamesArray()) {
                if (!name.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            // The page finishes even when every listed name is this page and nothing was started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
