package cc.dw2o.online;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Android launches DW2Activity, and SDL gets its libraries and main's arguments. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    // the messages logged under a tag; the SDL stand-in logs the libraries it loads, then main's arguments
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent extra) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cc.dw2o.online");
        // Copies the extras of extra onto the launch intent.
        if (extra != null) launch.putExtras(extra);
        // The cast is unchecked because Class.forName gives a Class<?>.
        Class<? extends Activity> start =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(start, launch).setup().get();
    }

    @Test
    public void launcherStartsTheGameWithItsResources() throws Exception {
        Activity game = launch(null);
        assertEquals(DW2Activity.class, game.getClass());
        assertEquals("DW2O", game.getTitle().toString());
        int theme = game.getPackageManager().getActivityInfo(game.getComponentName(), 0).getThemeResource();
        assertEquals("AppTheme", game.getResources().getResourceEntryName(theme));
        // SDL3 loads before main, and main gets no arguments.
        assertEquals(List.of("load SDL3", "load main", "main []"), logs("SDL"));
    }

    @Test
    public void debugArgumentsReachMainOnlyOnDebuggableInstalls() throws Exception {
        launch(new Intent().putExtra("args", "  -a   b "));
        // Index 2 follows the two load lines; "args" is ignored because the install is not
        // debuggable.
        assertEquals("main []", logs("SDL").get(2));
        // Clears the log so that index 2 holds this launch's main line.
        ShadowLog.clear();
        // The flag stays on the shared application info for the launches that follow.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch(new Intent().putExtra("args", "  -a   b "));
        // "  -a   b " is split on runs of whitespace with the ends trimmed, giving [-a, b].
        assertEquals("main [-a, b]", logs("SDL").get(2));
        ShadowLog.clear();
        launch(new Intent().putExtra("args", "   "));
        // Blanks alone give no arguments rather than one empty string.
        assertEquals("main []", logs("SDL").get(2));
    }
}
