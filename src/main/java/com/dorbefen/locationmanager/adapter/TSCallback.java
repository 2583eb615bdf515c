/*
 * Receives an asynchronous outcome: success with a response, or error with a reason.
 */
package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object response);
    void error(Object error);
}
