/*
 * Callback that receives a VariableChangedEvent carrying the changed values.
 */
package com.norvirix.treasuremonitor;

public interface VariableListener {
    void variableChanged(VariableChangedEvent v);
}
