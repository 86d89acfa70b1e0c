/*
 * Lists value kinds, each given a default value that the constructor accepts but does not keep.
 */
package com.android.billingclient;

import java.io.Serializable;

public enum ec {
    INT(0),
    LONG(0L),
    FLOAT(Float.valueOf(0.0f)),
    DOUBLE(Double.valueOf(0.0d)),
    BOOLEAN(false),
    STRING(""),
    BYTE_STRING(q3.b),
    ENUM(null),
    MESSAGE(null);
    
    private ec(Serializable serializable) {
    }
}
