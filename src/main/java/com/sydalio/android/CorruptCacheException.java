package com.sydalio.android;

/**
 * Thrown by the string stores when their database file turns out to be corrupt, so that the
 * cache can be wiped and rebuilt from the settings archive.
 */
final class CorruptCacheException extends Exception {

    private static final long serialVersionUID = 1L;

    CorruptCacheException() {
        super("Sydalio string cache is corrupt");
    }
}
