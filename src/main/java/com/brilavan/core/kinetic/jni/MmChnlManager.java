package com.brilavan.core.kinetic.jni;

import com.brilavan.core.kinetic.common.param.Utils;

/** The channel's key/value settings, read from the manifest's meta-data. */
public class MmChnlManager {
    public static String getValueForKey(String key) {
        // Absent keys give "", never null, because Utils.meta does.
        return Utils.meta(key);
    }
}
