package com.brilavan.core.kinetic.mdid;

/** Device ids from the device-id (MSA) SDK; without that SDK there are none. */
public class MdidManager {
    private static final MdidManager instance = new MdidManager();

    public static MdidManager getInstance() {
        return instance;
    }

    /** The SDK's other device ids, "" when none. */
    public String getOther() {
        return "";
    }
}
