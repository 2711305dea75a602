package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the shrunk name under which the app calls the support menu item helper. It hands
 * each call on to the real MenuItemCompat.
 */
public final class g {

    private g() {
    }

    /** Expands the item's action view (the refresh item's progress). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
