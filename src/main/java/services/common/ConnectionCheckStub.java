/*
 * Abstract binder stub base for ConnectionCheck, with a DEFAULT_FLAGS constant of zero.
 */
package services.common;

import binder.BinderStub;

public abstract class ConnectionCheckStub extends BinderStub implements ConnectionCheck {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
    }
}
