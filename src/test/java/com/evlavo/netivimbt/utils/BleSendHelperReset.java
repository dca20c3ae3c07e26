package com.evlavo.netivimbt.utils;

/** Lets a test end with no send of an earlier test's screen still answered. */
public final class BleSendHelperReset {
    public static void reset() {
        if (BleSendHelper.instance != null) BleSendHelper.instance.bleResponse = null;
        BleSendHelper.instance = null;
    }
}
