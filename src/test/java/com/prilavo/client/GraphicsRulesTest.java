/*
 * Robolectric tests of the graphics rules that need no screen. They cover GraphicsBackendPolicy's
 * bit sets (approved, blocked) and its pending, preferred and study handling, including recovery
 * from crashes. They also cover RenderResolution's preset choice, saving and labels for a device's
 * short and long edges, and the values RenderFrameRate accepts, stored through the test
 * application's preferences.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphicsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void policyCompletesApprovesAndBlocks() {
        GraphicsBackendPolicy policy = new GraphicsBackendPolicy();
        // begin takes a backend, a process id and a start time; backend 3 is refused and backend 2
        // becomes the pending attempt.
        assertFalse(policy.begin(3, 10, 100));
        assertTrue(policy.begin(2, 10, 100));
        assertFalse("only the pending attempt completes", policy.complete(0, true));
        // Completing pending backend 2 successfully makes it preferred, sets bit 1 << 2 = 4 in
        // approved and resets pending to -1.
        assertTrue(policy.complete(2, true));
        assertEquals(2, policy.preferred);
        assertEquals(4, policy.approved);
        assertEquals(-1, policy.pending);

        // A failed study of backend 0 sets bit 1 << 0 = 1 in blocked, after which backend 0 can't
        // be selected and preferred keeps 2.
        assertTrue(policy.beginStudy(0, 10, 100, false));
        assertTrue(policy.complete(0, false, false));
        assertEquals("a failed attempt blocks its backend", 1, policy.blocked);
        assertFalse(policy.selectable(0));
        assertFalse(policy.select(0));
        assertEquals(2, policy.preferred);

        GraphicsBackendPolicy study = new GraphicsBackendPolicy();
        // A successful study approves its backend, bit 4, but leaves preferred at -1.
        assertTrue(study.beginStudy(2, 10, 100, false));
        assertTrue(study.complete(2, true, false));
        assertEquals("a study does not make its backend preferred", -1, study.preferred);
        assertEquals(4, study.approved);
    }

    @Test
    public void policyStudiesAndAngleGlesNeedTheManualRequest() {
        GraphicsBackendPolicy policy = new GraphicsBackendPolicy();
        // With nothing approved the next study is backend 2, or 1 when the second argument is
        // true. Backend 1 can't begin as a study without the manual request, and once bit 4 is
        // approved no study remains.
        assertEquals(2, policy.nextStudy(0, false));
        assertEquals(1, policy.nextStudy(0, true));
        assertFalse(policy.beginStudy(1, 10, 100, false));
        policy.approved = 4;
        assertEquals(-1, policy.nextStudy(0, false));
        // Selecting backend 1 sets the manual ANGLE GLES request and selecting 2 clears it.
        assertTrue(policy.select(1));
        assertTrue(policy.manualAngleGlesRequested());
        assertTrue(policy.select(2));
        assertFalse(policy.manualAngleGlesRequested());
        // With blocked = 2, backend 1 is blocked: next(0) passes it and gives 2, next(2) wraps to
        // 0, and -1 also starts at 0.
        policy.blocked = 2;
        assertEquals(2, policy.next(0));
        assertEquals(0, policy.next(2));
        assertEquals(0, policy.next(-1));
        assertTrue(policy.detectGpu(true));
        assertEquals(1, policy.gpuProfile);
    }

    @Test
    public void policyRecoversOnlyThePendingAttemptsOwnExit() {
        GraphicsBackendPolicy policy = new GraphicsBackendPolicy();
        policy.preferred = 2;
        policy.approved = 4;
        // recover acts only on a pending attempt from the same process, with an exit time between
        // the attempt's start and now: pid 10 and time 150 lie within 100 to 200.
        assertFalse("nothing pending", policy.recover(10, 150, 200, true));
        policy.begin(2, 10, 100);
        assertFalse("another process", policy.recover(11, 150, 200, true));
        assertFalse("before the attempt began", policy.recover(10, 99, 200, true));
        assertFalse("after now", policy.recover(10, 201, 200, true));
        // An exit that is not a native crash is recognised but blocks nothing; the same exit as a
        // native crash blocks bit 4 for backend 2, drops its approval and resets preferred to -1.
        assertTrue(policy.recover(10, 150, 200, false));
        assertEquals("an exit that is no native crash blocks nothing", 0, policy.blocked);
        assertTrue(policy.recover(10, 150, 200, true));
        assertEquals(4, policy.blocked);
        assertEquals(0, policy.approved);
        assertEquals(-1, policy.preferred);
    }

    @Test
    public void resolutionRules() {
        // resolve takes the request, the short edge and the long edge: 1440 is capped at the 1080
        // short edge, and 720 on a 600 short edge gives 0, automatic, since no preset fits.
        assertEquals(1080, RenderResolution.resolve(1440, 1080, 2400));
        assertEquals(0, RenderResolution.resolve(720, 600, 1024));
        assertEquals("legacy 432 reads as 720", 720, RenderResolution.resolve(432, 1080, 2400));
        assertEquals("automatic asks for at most 1080", 1080, RenderResolution.resolve(0, 1440, 2560));
        assertEquals("an unknown value takes the largest fitting preset", 1440, RenderResolution.resolve(999, 1440, 2560));

        // save refuses a preset above the short edge, a value that is not a preset, automatic
        // where a preset fits, and zero edges. It accepts automatic on 600 x 1024 and 720 on 1080
        // x 2400, which selected then reads back.
        assertFalse(RenderResolution.save(context, 1440, 1080, 2400));
        assertFalse(RenderResolution.save(context, 500, 1080, 2400));
        assertFalse("automatic only where no preset fits", RenderResolution.save(context, 0, 1080, 2400));
        assertFalse(RenderResolution.save(context, 0, 0, 0));
        assertTrue(RenderResolution.save(context, 0, 600, 1024));
        assertTrue(RenderResolution.save(context, 720, 1080, 2400));
        assertEquals(720, RenderResolution.selected(context, 1080, 2400));

        assertEquals("1280 x 720 px", RenderResolution.dimensionsLabel(0, 1440, 2560, true));
        assertEquals("1024 x 600 px", RenderResolution.dimensionsLabel(0, 600, 1024, true));
        // The long side scales with the short one: 2400 * 720 / 1080 = 1600, while 1440 is capped
        // at the full 2400 x 1080.
        assertEquals("1600 x 720 px", RenderResolution.dimensionsLabel(720, 2400, 1080, false));
        assertEquals("2400 x 1080 px", RenderResolution.dimensionsLabel(1440, 2400, 1080, false));
        assertEquals("No disponible", RenderResolution.dimensionsLabel(720, 0, 0, false));
    }

    @Test
    public void frameRateRefusesAndIgnoresUnknownValues() {
        // 50 is not an accepted rate, so save refuses it and 0 stays; a 50 written straight into
        // preferences still reads as 0, while -1 is saved and read back.
        assertFalse(RenderFrameRate.save(context, 50));
        assertEquals(0, RenderFrameRate.selected(context));
        context.getSharedPreferences("darkzmu_graphics", Context.MODE_PRIVATE).edit().putInt("frame_rate_limit", 50).commit();
        assertEquals("an unknown stored value reads as automatic", 0, RenderFrameRate.selected(context));
        assertTrue(RenderFrameRate.save(context, -1));
        assertEquals(-1, RenderFrameRate.selected(context));
    }
}
