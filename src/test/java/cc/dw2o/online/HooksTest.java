/*
 * Drives DW2Activity under Robolectric to check two things: resume takes game music audio focus
 * and pause gives back that same request, and the hooks that native code calls answer correctly
 * from a thread other than the main one. fromNative runs the hooks on a new thread and then drains
 * the main looper, so anything a hook posts to the UI thread has run before the asserts.
 * RecordingIme takes the place of the InputMethodManager shadow, so restartInput only records its
 * view and thread.
 */
package cc.dw2o.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Audio focus and the small hooks that native code calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HooksTest.RecordingIme.class)
public class HooksTest {

    /** Records the view whose input is restarted, and on which thread. */
    @Implements(InputMethodManager.class)
    public static class RecordingIme extends ShadowInputMethodManager {
        /**
         * Static, because Robolectric creates the shadow instance itself; the test reads these
         * fields after fromNative returns.
         */
        static View view;
        static Thread thread;

        @Implementation
        @Override
        protected void restartInput(View v) {
            view = v;
            thread = Thread.currentThread();
        }
    }

    // calls hooks as native code does, from a thread of its own, then runs what they posted
    static void fromNative(Runnable hooks) throws InterruptedException {
        Thread t = new Thread(hooks);
        t.start();
        // Joining first means everything the hooks posted is already queued when the looper is
        // idled.
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeTakesGameFocusAndPauseGivesBackTheSameRequest() {
        ActivityController<DW2Activity> game = Robolectric.buildActivity(DW2Activity.class).setup();
        AudioManager audio = game.get().getSystemService(AudioManager.class);
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.getFocusGain());
        assertEquals(AudioAttributes.USAGE_GAME, focus.getAudioAttributes().getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, focus.getAudioAttributes().getContentType());
        game.pause();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        game.resume();
        assertSame(focus, shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest);
    }

    @Test
    public void hooksAnswerFromTheInstall() throws Exception {
        // Set before setup so that dw2NativeLibDir reports this path.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = "/data/app/lib/arm64";
        DW2Activity game = Robolectric.buildActivity(DW2Activity.class).setup().get();
        List<Object> got = new ArrayList<>();
        fromNative(() -> { got.add(game.dw2ShellVersion()); got.add(game.dw2NativeLibDir()); got.add(game.dw2Metered()); });
        // A connected Wi-Fi network, which dw2Metered must report as not metered.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // With its own package gone, the version lookup fails.
        shadowOf(game.getPackageManager()).removePackage(game.getPackageName());
        fromNative(() -> { got.add(game.dw2Metered()); got.add(game.dw2ShellVersion()); });
        // Trace: version 1, the library dir and metered true under Robolectric's default network;
        // then false once Wi-Fi is active, and -1 once the package lookup fails.
        assertEquals(List.of(1, "/data/app/lib/arm64", true, false, -1), got);
    }

    @Test
    public void imeResetRestartsInputOnTheTextViewOnTheUiThread() throws Exception {
        DW2Activity game = Robolectric.buildActivity(DW2Activity.class).setup().get();
        fromNative(game::dw2ImeReset);
        // the stand-in shows SDL's text view as the content
        assertSame(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0), RecordingIme.view);
        // dw2ImeReset is called off the main thread, yet restartInput must run on the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(), RecordingIme.thread);
    }
}
