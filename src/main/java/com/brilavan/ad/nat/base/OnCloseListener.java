package com.brilavan.ad.nat.base;

/** Told when a native ad view has closed. */
public interface OnCloseListener {
    /**
     * Takes no arguments, so the listener must know which ad it was set on.
     */
    void onClose();
}
