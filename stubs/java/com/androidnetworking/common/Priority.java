// Replacement for Fast Android Networking's request priority (not served): accepted and not used.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
