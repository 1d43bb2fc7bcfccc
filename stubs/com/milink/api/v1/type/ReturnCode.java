/*
 * Stand-in for the casting SDK's com.milink.api.v1.type.ReturnCode (not served by any registry).
 */
package com.milink.api.v1.type;

public enum ReturnCode {
    OK,
    NOT_CONNECTED
}
