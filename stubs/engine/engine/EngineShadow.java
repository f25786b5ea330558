// Engine stand-in (the native engine and renderer are not rebuilt): implements the game screen's
// native methods by recording what the engine was sent, so that a run can read it.
package engine;

import com.prilavo.client.MuMainNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MuMainNativeActivity.class)
public class EngineShadow extends NativeActivityShadow {
    /** Each message in the order sent: "key 52" or "text 1 d". */
    public static final List<String> sent = new ArrayList<>();

    @Implementation
    protected void nativeKey(int keyCode) {
        sent.add("key " + keyCode);
    }

    @Implementation
    protected void nativeText(int deleteCount, String insertion) {
        sent.add("text " + deleteCount + " " + insertion);
    }
}
