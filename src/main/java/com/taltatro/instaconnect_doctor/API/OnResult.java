package com.taltatro.instaconnect_doctor.API;

import com.androidnetworking.error.ANError;

/**
 * Reply of an API helper: exactly one of result and error is non-null.
 */
public interface OnResult {
    void onResult(Object result, ANError error);
}
