// Replacement for SimpleCropView's load callback (not served).
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback extends Callback {

    void onSuccess();
}
