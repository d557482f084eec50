package com.sydalio.android;

/**
 * Library-wide state and helpers shared by the cache and the view interceptors.
 */
final class ALInternal {

    private static final ALInternal INSTANCE = new ALInternal();

    /**
     * True while the library has no update service to ask (none configured, or no settings archive
     * loaded). Sydalio.update sets it before every update.
     */
    volatile boolean offline = true;

    private ALInternal() {
    }

    static ALInternal getInstance() {
        return INSTANCE;
    }

    /**
     * True if the class or one of its superclasses has the given simple name, so views are matched
     * without a compile-time dependency on their library (e.g. "BottomNavigationView").
     */
    static boolean matchesClassName(Class<?> type, String simpleName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName))
                return true;
        }
        return false;
    }
}
