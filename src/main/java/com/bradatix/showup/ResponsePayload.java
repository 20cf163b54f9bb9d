/*
 * Wraps a response Control; isSuccess needs control to be set and is true only when its code is
 * 100.
 */
package com.bradatix.showup;

import java.io.Serializable;

public class ResponsePayload implements Serializable {
    public Control control = null;
    public boolean isSuccess() {
        return control.code == 100;
    }
}
