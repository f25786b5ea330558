/*
 * Maps small integer ids to measurement settings. Each static field is an instance with a fixed id
 * from 3 to 29, and get() switches on that id to read the matching value, keyed by a measurement
 * name, from the flag classes. The same type also acts as a DynamiteModule version policy that
 * picks a local or remote module from the versions reported for it. getInstance lazily builds one
 * shared instance with id 0, and both roles run on whichever instance is asked.
 */
package services.common;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.internal.measurement.P1_2;
import com.google.android.gms.internal.measurement.R1_2;
import com.google.android.gms.internal.measurement.d1_2;
import com.google.android.gms.internal.measurement.f1_2;
import com.google.android.gms.internal.measurement.j1_2;
import com.google.android.gms.internal.measurement.k1_2;
import com.google.android.gms.internal.measurement.m1_2;
import com.google.android.gms.internal.measurement.q1_2;
import com.google.android.gms.internal.measurement.r1_2;
import com.google.android.gms.internal.measurement.s1;
import com.google.android.gms.internal.measurement.t1_2;
import com.google.android.gms.internal.measurement.u1_2;
import com.google.android.gms.internal.measurement.v1_2;

import flags.FlagRegistry;
import flags.ValueSupplier;

import java.util.List;

public final class MeasurementFlag implements DynamiteModule.VersionPolicy, ValueSupplier {
    /**
     * Each id set in the static block selects one branch of get(), so a flag's id and its case
     * label must change together.
     */
    public static final MeasurementFlag booleanFlagOne;
    public static final MeasurementFlag booleanFlagTwo;
    public static final MeasurementFlag gbraidCampaignParams;
    /**
     * Set only by getInstance, under the class lock.
     */
    public static MeasurementFlag instance;
    public static MeasurementFlag secondaryInstance;
    public static final MeasurementFlag stringFlagSix;
    public static final MeasurementFlag maxPublicEventsPerDay;
    public static final MeasurementFlag maxStoredEventsPerApp;
    public static final MeasurementFlag serviceUploadAppsList;
    public static final MeasurementFlag monitoringSamplePeriodMillis;
    public static final MeasurementFlag batchRetryMaxWait;
    public static final MeasurementFlag batchesRetrievalLimit;
    public static final MeasurementFlag minDelayAfterBackground;
    public static final MeasurementFlag uploadBackoffPeriod;
    public static final MeasurementFlag realtimeUploadInterval;
    public static final MeasurementFlag alarmMinimumInterval;
    public static final MeasurementFlag initialUploadDelayTime;
    public static final MeasurementFlag uploadRetryCount;
    public static final MeasurementFlag maxCurrencyTracked;
    public static final MeasurementFlag reconnectMillis;
    public static final MeasurementFlag configUrlAuthority;
    public static final MeasurementFlag testIntFlag;
    public static final MeasurementFlag maxItemScopedCustomParameters;
    public static final MeasurementFlag attributionCacheTtl;
    public static final MeasurementFlag minAdServicesVersion;
    public static final MeasurementFlag attributionUriAuthority;
    public static final MeasurementFlag attributionAppAllowlist;
    public static final MeasurementFlag queryParametersToRemove;
    public static final MeasurementFlag maxRetryDelaySeconds;
    /**
     * Chooses the branch of get(); selectModule does not read it.
     */
    public final int id;

    static {
        // Ids run from 3 to 29 with no gaps. Id 0 is used by getInstance, and ids 1 and 2 are not
        // assigned here.
        booleanFlagOne = new MeasurementFlag(3);
        booleanFlagTwo = new MeasurementFlag(4);
        gbraidCampaignParams = new MeasurementFlag(5);
        stringFlagSix = new MeasurementFlag(6);
        maxPublicEventsPerDay = new MeasurementFlag(7);
        maxStoredEventsPerApp = new MeasurementFlag(8);
        serviceUploadAppsList = new MeasurementFlag(9);
        monitoringSamplePeriodMillis = new MeasurementFlag(10);
        batchRetryMaxWait = new MeasurementFlag(11);
        batchesRetrievalLimit = new MeasurementFlag(12);
        minDelayAfterBackground = new MeasurementFlag(13);
        uploadBackoffPeriod = new MeasurementFlag(14);
        realtimeUploadInterval = new MeasurementFlag(15);
        alarmMinimumInterval = new MeasurementFlag(16);
        initialUploadDelayTime = new MeasurementFlag(17);
        uploadRetryCount = new MeasurementFlag(18);
        maxCurrencyTracked = new MeasurementFlag(19);
        reconnectMillis = new MeasurementFlag(20);
        configUrlAuthority = new MeasurementFlag(21);
        testIntFlag = new MeasurementFlag(22);
        maxItemScopedCustomParameters = new MeasurementFlag(23);
        attributionCacheTtl = new MeasurementFlag(24);
        minAdServicesVersion = new MeasurementFlag(25);
        attributionUriAuthority = new MeasurementFlag(26);
        attributionAppAllowlist = new MeasurementFlag(27);
        queryParametersToRemove = new MeasurementFlag(28);
        maxRetryDelaySeconds = new MeasurementFlag(29);
    }

    public MeasurementFlag(int id) {
        this.id = id;
    }

    /**
     * Synchronized, so concurrent first calls create a single instance and later calls return the
     * stored one. Its id 0 matches no case, so get() on it takes the default branch.
     */
    public static synchronized MeasurementFlag getInstance() {
        if (instance == null) {
            instance = new MeasurementFlag(0);
        }
        return instance;
    }

    @Override 
    public final Object get() {
        // The unused locals below only make sure the referenced classes are initialized.
        switch (this.id) {
            // Cases 3 and 4 read a Boolean supplier and rebox the value as a new Boolean; the cast
            // fails if the supplier yields another type.
            case 3: {
                k1_2 flagSet = (k1_2) j1_2.k.h.h;
                // booleanValue unboxes the value, so a null from the supplier throws a
                // NullPointerException here.
                return new Boolean(((Boolean) m1_2.a.get()).booleanValue());
            }
            case 4: {
                u1_2 flagSet = (u1_2) t1_2.k.h.h;
                return new Boolean(((Boolean) v1_2.a.get()).booleanValue());
            }
            case 5: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // String-valued keys go through f1_2.a.i with the key, a string literal and an
                // int. Long-valued keys go through f1_2.a.g with an int, a long literal and the
                // key, in that order. The literals are passed through unchanged.
                return f1_2.a.i("measurement.gbraid_campaign.campaign_params_triggering_info_update", "gclid,gbraid,gad_campaignid", 4).get();
            }
            case 6: {
                List registered = FlagRegistry.entries;
                r1_2 flagSet = (r1_2) q1_2.k.h.h;
                // Case 6 returns s1.b.get() directly, with no key named in this method.
                return s1.b.get();
            }
            case 7: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // The Long result is narrowed with an int cast, so the caller gets an Integer:
                // 50000L becomes Integer 50000. A value above Integer.MAX_VALUE would wrap, for
                // example 2147483648L to -2147483648.
                return Integer.valueOf((int) ((Long) f1_2.a.g(72, 50000L, "measurement.upload.max_public_events_per_day").get()).longValue());
            }
            case 8: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return Integer.valueOf((int) ((Long) f1_2.a.g(20, 100000L, "measurement.store.max_stored_events_per_app").get()).longValue());
            }
            case 9: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.i("measurement.sgtm.service_upload_apps_list", "", 44).get();
            }
            case 10: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // Returned as the Long itself, with no narrowing. Ids 10, 11, 13, 14, 15, 16, 17,
                // 20 and 24 return a Long, while ids 7, 8, 12, 18, 19, 22, 23, 25 and 29 return an
                // Integer, so callers must cast to match the id.
                return f1_2.a.g(29, 86400000L, "measurement.monitoring.sample_period_millis").get();
            }
            case 11: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(43, 21600000L, "measurement.sgtm.batch.retry_max_wait").get();
            }
            case 12: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // Narrowed like id 7, so a lookup yielding 5L comes back as Integer 5.
                return Integer.valueOf((int) ((Long) f1_2.a.g(46, 5L, "measurement.sgtm.upload.batches_retrieval_limit").get()).longValue());
            }
            case 13: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(48, 600000L, "measurement.sgtm.upload.min_delay_after_background").get();
            }
            case 14: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(63, 43200000L, "measurement.upload.backoff_period").get();
            }
            case 15: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(33, 10000L, "measurement.upload.realtime_upload_interval").get();
            }
            case 16: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(27, 60000L, "measurement.alarm_manager.minimum_interval").get();
            }
            case 17: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(64, 15000L, "measurement.upload.initial_upload_delay_time").get();
            }
            case 18: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // Narrowed the same way, so a Long of 6 comes back as Integer 6.
                return Integer.valueOf((int) ((Long) f1_2.a.g(76, 6L, "measurement.upload.retry_count").get()).longValue());
            }
            case 19: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return Integer.valueOf((int) ((Long) f1_2.a.g(17, 4L, "measurement.lifetimevalue.max_currency_tracked").get()).longValue());
            }
            case 20: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(38, 1000L, "measurement.service_client.reconnect_millis").get();
            }
            case 21: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                // String results such as this one are returned as the lookup yields them, with no
                // cast.
                return f1_2.a.i("measurement.config.url_authority", "app-measurement.com", 7).get();
            }
            case 22: {
                List registered = FlagRegistry.entries;
                // Only id 22 reads through P1_2 and R1_2 instead of d1_2 and f1_2. Its literal
                // stays negative after narrowing, with -2L giving Integer -2.
                P1_2.k.get();
                return Integer.valueOf((int) ((Long) R1_2.a.g(3, -2L, "measurement.test.int_flag").get()).longValue());
            }
            case 23: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return Integer.valueOf((int) ((Long) f1_2.a.g(23, 27L, "measurement.upload.max_item_scoped_custom_parameters").get()).longValue());
            }
            case 24: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.g(61, 604800000L, "measurement.sdk.attribution.cache.ttl").get();
            }
            case 25: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return Integer.valueOf((int) ((Long) f1_2.a.g(26, 7L, "measurement.rb.attribution.client.min_ad_services_version").get()).longValue());
            }
            case 26: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.i("measurement.rb.attribution.uri_authority", "google-analytics.com", 56).get();
            }
            case 27: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.i("measurement.rb.attribution.app_allowlist", "", 32).get();
            }
            case 28: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return f1_2.a.i("measurement.rb.attribution.query_parameters_to_remove", "", 59).get();
            }
            // Handles id 29 and every id without a case, including 0 from getInstance, so any such
            // instance returns this retry-delay value as an Integer.
            default: {
                List registered = FlagRegistry.entries;
                d1_2.k.get();
                return Integer.valueOf((int) ((Long) f1_2.a.g(54, 16L, "measurement.rb.attribution.max_retry_delay_seconds").get()).longValue());
            }
        }
    }

    /**
     * Prefers a local module: a nonzero version from source.zza sets selection to -1, and the
     * remote side is never queried, so remoteVersion keeps its constructed value. Only when the
     * local version is 0 is source.zzb asked, with true, and a nonzero remote version then sets
     * selection to 1. For example, local 3 gives -1, while local 0 with remote 12 gives 1.
     */
    @Override 
    public final DynamiteModule.VersionPolicy.SelectionResult selectModule(Context context, String moduleId,
            DynamiteModule.VersionPolicy.IVersions source) throws DynamiteModule.LoadingException {
        DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
        result.localVersion = source.zza(context, moduleId);
        if (result.localVersion != 0) {
            result.selection = -1;
        } else {
            result.remoteVersion = source.zzb(context, moduleId, true);
            // If both versions are 0, selection keeps whatever value SelectionResult was constructed
            // with.
            if (result.remoteVersion != 0) {
                result.selection = 1;
            }
        }
        return result;
    }
}
