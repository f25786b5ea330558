// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package creator;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;
import java.util.List;

import services.common.AccountAccessRequest;
import services.common.ResultList;
import services.common.ServiceParams;
import services.common.SignInRequest;

/**
 * Reads back, by kind, what the parcelables of services.common write in the tagged-field format:
 * 26 ResultList, 27 ServiceParams, 28 SignInRequest, 29 AccountAccessRequest.
 */
public final class IndexedCreator implements Parcelable.Creator {
    private final int kind;

    public IndexedCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        Object[] fields = new Object[10];
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            int field = SafeParcelReader.getFieldId(header);
            // A field numbered below 10 that this kind does not define is still read through
            // readField, falling to its int case, and is not skipped as the generated creators of
            // Play services skip any unknown field; here only numbers 10 and up are skipped.
            if (field < fields.length) {
                fields[field] = readField(source, header, field);
            } else {
                SafeParcelReader.skipUnknownField(source, header);
            }
        }
        SafeParcelReader.ensureAtEnd(source, end);
        switch (kind) {
            case 26: return new ResultList((Integer) fields[1], (List) fields[2]);
            case 27: return new ServiceParams((Integer) fields[1], (Integer) fields[2], (Integer) fields[3],
                    (Long) fields[4], (Long) fields[5], (String) fields[6], (String) fields[7],
                    (Integer) fields[8], (Integer) fields[9]);
            case 28: return new SignInRequest((Integer) fields[1], (Account) fields[2], (Integer) fields[3],
                    (GoogleSignInAccount) fields[4]);
            default: return new AccountAccessRequest((Integer) fields[1], (IBinder) fields[2], (ConnectionResult) fields[3],
                    (Boolean) fields[4], (Boolean) fields[5]);
        }
    }

    private Object readField(Parcel source, int header, int field) {
        switch (kind * 100 + field) {
            case 2602: {
                ArrayList<Object> items = new ArrayList<>();
                SafeParcelReader.readList(source, header, items, getClass().getClassLoader());
                return items;
            }
            case 2704: case 2705: return SafeParcelReader.readLong(source, header);
            case 2706: case 2707: return SafeParcelReader.createString(source, header);
            case 2802: return SafeParcelReader.createParcelable(source, header, Account.CREATOR);
            case 2804: return SafeParcelReader.createParcelable(source, header, GoogleSignInAccount.CREATOR);
            case 2902: return SafeParcelReader.readIBinder(source, header);
            case 2903: return SafeParcelReader.createParcelable(source, header, ConnectionResult.CREATOR);
            case 2904: case 2905: return SafeParcelReader.readBoolean(source, header);
            default: return SafeParcelReader.readInt(source, header);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 26: return new ResultList[size];
            case 27: return new ServiceParams[size];
            case 28: return new SignInRequest[size];
            default: return new AccountAccessRequest[size];
        }
    }
}
