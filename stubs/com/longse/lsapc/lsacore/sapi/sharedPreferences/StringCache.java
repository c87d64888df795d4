/*
 * Stand-in for the account service SDK's string cache (com.longse.lsapc.lsacore), which can't be
 * had here: the values are kept in memory.
 */
package com.longse.lsapc.lsacore.sapi.sharedPreferences;

import java.util.HashMap;

public class StringCache extends HashMap<String, String> {
    private static final StringCache INSTANCE = new StringCache();

    public static StringCache getInstance() {
        return INSTANCE;
    }

    public void addCache(String key, String value) {
        put(key, value);
    }
}
