/*
 * Callback for the outcome of an asynchronous login or identity step: whenFaild on failure,
 * whenSuccess on success.
 */
package com.brilavan.pay.oppo.agents;

public interface IHandleProcess {
    public void whenFaild();
    public void whenSuccess();
}
