package services.common;

import binder.BinderStub;

/** Local side of an AccountAccessor: its binder answers queryLocalInterface with itself. */
public abstract class AccountAccessorStub extends BinderStub implements AccountAccessor {
    public static final int DEFAULT_FLAGS = ConnectionCheckStub.DEFAULT_FLAGS;

    public AccountAccessorStub() {
        super("com.google.android.gms.common.internal.IAccountAccessor");
    }
}
