package app.model;

import java.lang.reflect.Field;

import app.db.RouteDatabase;

/**
 * Robolectric keeps static fields between tests while each test gets a new application and data
 * folder, so the singletons are dropped before each test.
 */
public final class CoreState {

    private CoreState() {
    }

    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RouteDatabase.class, NavigationManager.class, AppSettings.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
