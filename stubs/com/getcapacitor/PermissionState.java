// Stand-in for Capacitor (the host program): the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    /**
     * No PROMPT_WITH_RATIONALE, unlike Capacitor's enum.
     */
    GRANTED, DENIED, PROMPT
}
