/*
 * Versioned parcelable sign-in request with an Account, an int of flags and a GoogleSignInAccount,
 * written as four numbered fields.
 */
package services.common;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.IndexedCreator;
import parcel.ParcelWriter;

public final class SignInRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInRequest> CREATOR = new IndexedCreator(28);
    public final int flags;
    public final GoogleSignInAccount signInAccount;
    public final Account account;
    public final int version;

    public SignInRequest(int version, Account account, int flags, GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.flags = flags;
        this.signInAccount = signInAccount;
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.version);
        // Nested parcelables are written through writeParcelable with their field number, so the
        // account and the sign-in account take numbers 2 and 4, around the int at 3.
        ParcelWriter.writeParcelable(dest, 2, this.account, flags);
        ParcelWriter.writeHeader(dest, 3, 4);
        // this.flags is the stored field. The bare flags parameter shadows it and is what
        // writeParcelable receives as the parcel flags.
        dest.writeInt(this.flags);
        ParcelWriter.writeParcelable(dest, 4, this.signInAccount, flags);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
