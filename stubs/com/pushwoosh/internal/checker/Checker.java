// Stand-in for the host library's start-up check interface.
package com.pushwoosh.internal.checker;

public interface Checker {
    boolean check();
}
