// Engine stand-in (the native engine and renderer are not rebuilt): lets NativeActivity start under
// Robolectric without loading the engine library; the activity still runs Activity.onCreate.
package engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class NativeActivityShadow extends ShadowActivity {
    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle state) {
        Shadow.directlyOn(real, Activity.class, "onCreate", ClassParameter.from(Bundle.class, state));
    }
}
