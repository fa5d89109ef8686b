package com.brilavan.core.kinetic.mdid;

/** Device ids from the device-id (MSA) SDK; without that SDK there are none. */
public class MdidManager {
    private static final MdidManager instance = new MdidManager();

    public static MdidManager getInstance() {
        return instance;
    }

    public String getOther() {
        // Always "" here, so callers must accept an empty id.
        return "";
    }
}
