/*
 * Checks services.common under Robolectric: that each parcelable reads back what it wrote through
 * the safe-parcel layout, how AccountAccessRequest and StringKey decide equality, that binder
 * proxies send the expected transaction to a local Binder playing the remote side, the values and
 * module choice of the measurement flags, and how callbacks unregister and which statuses
 * ResolvableException accepts. The only state the tests share is the application context; each
 * test builds its own objects.
 */
package services.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesCommonTest {
    /**
     * The application context, used for the PendingIntent and the module selection below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes the parcelable, checks the object header and reads it back through the creator. */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The first int is the object header; only its low 16 bits are checked, against 20293.
            int header = parcel.readInt();
            assertEquals(20293, header & 0xFFFF);
            // The second int must equal the bytes after the first two ints (dataSize minus 8), so
            // the writer filled in the object's length once all fields were written.
            assertEquals(parcel.dataSize() - 8, parcel.readInt());
            // The field header packs size into the high 16 bits and field number into the low
            // ones: 4 << 16 | 1 is 262145.
            assertEquals("the first field is number 1 with size 4", 4 << 16 | 1, parcel.readInt());
            // Rewinds to the start so the creator reads the object header itself.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // Runs even when an assertion fails, and the result has already been read out of the
            // parcel, so recycling it does not affect what is returned.
            parcel.recycle();
        }
    }

    /**
     * Empty subclass, so the test can make distinct accessor instances and compare them by
     * identity.
     */
    private static final class Accessor extends AccountAccessorStub {
    }

    @Test
    public void parcelablesReadBackWhatTheyWrite() {
        ServiceParams params = roundTrip(new ServiceParams(1, 2, 3, 10L, 20L, "name", "tag", 4, 5), ServiceParams.CREATOR);
        // The list holds boxed values, so 10L and 20L must stay long: an Integer 10 never equals a
        // Long 10.
        assertEquals(Arrays.asList(1, 2, 3, 10L, 20L, "name", "tag", 4, 5), Arrays.asList(params.major, params.minor,
                params.patch, params.startTimeMillis, params.endTimeMillis, params.name, params.tag, params.sequence, params.count));

        ResultList list = roundTrip(new ResultList(7, Arrays.asList("a", "b")), ResultList.CREATOR);
        assertEquals(7, list.version);
        assertEquals(Arrays.asList("a", "b"), list.items);

        Accessor accessor = new Accessor();
        ConnectionResult status = new ConnectionResult(4, null);
        AccountAccessRequest request = roundTrip(new AccountAccessRequest(2, accessor, status, true, false),
                AccountAccessRequest.CREATOR);
        assertEquals(2, request.version);
        // Same instance, not a copy, because the local object is read back within the same
        // process.
        assertSame(accessor, request.accountAccessorBinder);
        assertEquals(status, request.connectionResult);
        assertTrue(request.allowRetry);
        assertFalse(request.forceReauth);

        Account account = new Account("demo@example.org", "com.google");
        GoogleSignInAccount signIn = GoogleSignInAccount.fromAccount(account);
        SignInRequest signInRequest = roundTrip(new SignInRequest(1, account, 8, signIn), SignInRequest.CREATOR);
        assertEquals(account, signInRequest.account);
        assertEquals(8, signInRequest.flags);
        assertEquals(signIn, signInRequest.signInAccount);

        StatusInfo info = roundTrip(new StatusInfo(3, true, false, 9, 6), StatusInfo.CREATOR);
        assertEquals(Arrays.asList(3, true, false, 9, 6),
                Arrays.asList(info.statusCode, info.enabled, info.active, info.priority, info.maxRetries));
    }

    @Test
    public void equalityFollowsTheAccessorAndTheKeyValue() {
        Accessor accessor = new Accessor();
        ConnectionResult status = new ConnectionResult(0, null);
        // Equal although the version differs (1 against 2) and both flags differ; the lines after
        // change only the accessor or the status code, and each of those makes them unequal.
        assertEquals(new AccountAccessRequest(1, accessor, status, false, false),
                new AccountAccessRequest(2, accessor, new ConnectionResult(0, null), true, true));
        assertNotEquals(new AccountAccessRequest(1, accessor, status, false, false),
                new AccountAccessRequest(1, new Accessor(), status, false, false));
        assertNotEquals(new AccountAccessRequest(1, accessor, status, false, false),
                new AccountAccessRequest(1, accessor, new ConnectionResult(8, null), false, false));
        assertNotEquals("a remote binder is wrapped in a new proxy each time",
                new AccountAccessRequest(1, new Binder(), status, false, false),
                new AccountAccessRequest(1, null, status, false, false));
        // Two requests with a null accessor and equal other fields compare equal.
        assertEquals(new AccountAccessRequest(1, null, status, false, false),
                new AccountAccessRequest(1, null, status, false, false));

        assertEquals(new StringKey("a"), new StringKey("a"));
        assertEquals(new StringKey("a").hashCode(), new StringKey("a").hashCode());
        assertNotEquals(new StringKey("a"), StringKey.EMPTY);
        // Pins EMPTY's hash, so any change to how StringKey hashes shows up here.
        assertEquals(31, StringKey.EMPTY.hashCode());
    }

    @Test
    public void proxiesTransactOnTheRemoteBinder() throws Exception {
        // Plays the remote side: enforceInterface fails unless the proxy wrote the token
        // "allowed", and the reply is 1 only for transaction code 7, so true shows that both the
        // code and the descriptor were right.
        Binder allowed = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("allowed");
                reply.writeNoException();
                reply.writeInt(code == 7 ? 1 : 0);
                return true;
            }
        };
        assertTrue(new ConnectionAllowedProxy(allowed, "allowed", 0).isConnectionAllowed());

        BrokerCallbacks callbacks = new BrokerCallbacks() {
        };
        Object[] received = new Object[3];
        Binder broker = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Reads the request in the order the proxy must write it: the interface token, the
                // callbacks binder, the int 1 before the parcelable, then an object whose fields
                // hold 6, 93 and the package name.
                data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
                received[0] = code;
                received[1] = data.readStrongBinder();
                assertEquals(1, data.readInt());
                int end = SafeParcelReader.validateObjectHeader(data);
                assertEquals(6, SafeParcelReader.readInt(data, SafeParcelReader.readHeader(data)));
                assertEquals(93, SafeParcelReader.readInt(data, SafeParcelReader.readHeader(data)));
                received[2] = SafeParcelReader.createString(data, SafeParcelReader.readHeader(data));
                // Ending exactly at the object's end shows that no field was written beyond the
                // three read.
                assertEquals(end, data.dataPosition());
                // The proxy has to rethrow this reply exception, so the test sees the message sent
                // from the binder side.
                reply.writeException(new IllegalStateException("sin servicio"));
                return true;
            }
        };
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> new GmsServiceBrokerProxy(broker)
                .getServiceFromBroker(callbacks, new ServiceRequest(6, 93, "com.prilavo.client")));
        assertEquals("sin servicio", error.getMessage());
        // Transaction code 46, the same callbacks object and the package name are what the broker
        // received.
        assertEquals(Arrays.asList(46, callbacks, "com.prilavo.client"), Arrays.asList(received));
    }

    @Test
    public void measurementFlagsAnswerTheirDefaultsAndPickModules() throws Exception {
        assertEquals(Boolean.FALSE, MeasurementFlag.booleanFlagOne.get());
        assertEquals("gclid,gbraid,gad_campaignid", MeasurementFlag.gbraidCampaignParams.get());
        assertEquals("", MeasurementFlag.stringFlagSix.get());
        assertEquals(50000, MeasurementFlag.maxPublicEventsPerDay.get());
        assertEquals(86400000L, MeasurementFlag.monitoringSamplePeriodMillis.get());
        assertEquals(-2, MeasurementFlag.testIntFlag.get());
        assertEquals(16, MeasurementFlag.maxRetryDelaySeconds.get());
        // getInstance returns one shared object whose value is the same 16 as
        // maxRetryDelaySeconds.
        assertEquals(16, MeasurementFlag.getInstance().get());
        assertSame(MeasurementFlag.getInstance(), MeasurementFlag.getInstance());

        VersionPolicy.SelectionResult local = MeasurementFlag.getInstance().selectModule(context, "m", new Versions(3, 5));
        // Local 3 against remote 5 gives selection -1 with remoteVersion left at 0, so the local
        // version is taken without recording the remote one.
        assertEquals(Arrays.asList(-1, 3, 0), Arrays.asList(local.selection, local.localVersion, local.remoteVersion));
        VersionPolicy.SelectionResult remote = MeasurementFlag.getInstance().selectModule(context, "m", new Versions(0, 5));
        // With no local version (0) and remote 5, selection is 1 and remoteVersion is 5.
        assertEquals(Arrays.asList(1, 5), Arrays.asList(remote.selection, remote.remoteVersion));
        // With neither version available, selection is 0.
        assertEquals(0, MeasurementFlag.getInstance().selectModule(context, "m", new Versions(0, 0)).selection);
    }

    /**
     * Gives fixed versions whatever the context, module id or allowUpdate: zza answers the local
     * version and zzb the remote one.
     */
    private static final class Versions implements VersionPolicy.IVersions {
        private final int local;
        private final int remote;

        Versions(int local, int remote) {
            this.local = local;
            this.remote = remote;
        }

        @Override
        public int zza(Context context, String moduleId) {
            return local;
        }

        @Override
        public int zzb(Context context, String moduleId, boolean allowUpdate) {
            return remote;
        }
    }

    @Test
    public void callbacksUnregisterAndResolutionsAreRequired() {
        ServiceClient client = new ServiceClient();
        PendingCallback callback = new PendingCallback(client, 1, new Bundle()) {
            @Override
            public void onConnectionStatus(ConnectionResult status) {
            }

            @Override
            public boolean isComplete() {
                return false;
            }
        };
        // The callback is added by hand, so the test covers only unregister: it must clear
        // pendingResult and remove the callback from the client.
        client.callbacks.add(callback);
        callback.unregister();
        assertNull(callback.pendingResult);
        assertTrue(client.callbacks.isEmpty());

        // Status 4 without a resolution is rejected, and so is status 0 with one; only code 4 with
        // a resolution is accepted, and that resolution is kept as the same object.
        assertThrows(IllegalArgumentException.class, () -> new ResolvableException(new ConnectionResult(4, null)));
        // FLAG_IMMUTABLE is given because recent Android versions reject a PendingIntent that
        // names no mutability flag.
        PendingIntent resolution = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        assertThrows(IllegalArgumentException.class, () -> new ResolvableException(new ConnectionResult(0, resolution)));
        assertSame(resolution, new ResolvableException(new ConnectionResult(4, resolution)).resolution.getResolution());
    }
}
