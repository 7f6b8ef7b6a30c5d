// Replacement for SimpleCropView's base callback (not served): the failure half of load and crop callbacks.
package com.isseiaoki.simplecropview.callback;

public interface Callback {

    void onError(Throwable e);
}
