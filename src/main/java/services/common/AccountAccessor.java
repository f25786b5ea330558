package services.common;

import android.os.IInterface;

/** Gives the account that a connection acts for. */
public interface AccountAccessor extends IInterface {
}
