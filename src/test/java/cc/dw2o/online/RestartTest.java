/*
 * Checks the restart path. dw2Restart starts RestartActivity in a separate process and passes the
 * game's pid; RestartActivity kills that pid, relaunches DW2Activity in a fresh task, finishes,
 * then exits. checkExit throws Exit, so the test can still assert afterwards. ShadowProcess
 * reports pid 7 as the current process.
 */
package cc.dw2o.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/** The game hands off to RestartActivity, which kills it and relaunches the app. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /**
     * A subclass of its own, so assertThrows matches only the exit attempt.
     */
    static class Exit extends SecurityException {}

    // RestartActivity ends its process with Runtime.exit, which would end the test JVM
    @Before
    public void stopExit() {
        ShadowProcess.setPid(7);
        System.setSecurityManager(new SecurityManager() {
            // Every other check passes, so only exit is stopped.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) { throw new Exit(); }
        });
    }

    @After
    public void allowExit() {
        // Removed after every test, so the runner can exit normally.
        System.setSecurityManager(null);
    }

    static Intent restart(Intent intent) {
        ActivityController<RestartActivity> trampoline = Robolectric.buildActivity(RestartActivity.class, intent);
        // setup runs onCreate into the exit, and the Exit it throws comes out of setup.
        assertThrows(Exit.class, trampoline::setup);
        // The activity finishes before it attempts the exit.
        assertTrue(trampoline.get().isFinishing());
        return shadowOf(trampoline.get()).getNextStartedActivity();
    }

    @Test
    public void restartHandsThisPidToRestartActivityInItsOwnProcess() throws Exception {
        DW2Activity game = Robolectric.buildActivity(DW2Activity.class).setup().get();
        HooksTest.fromNative(game::dw2Restart);
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // 7 is the pid that stopExit set.
        assertEquals(7, restart.getIntExtra("pid", -1));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // A separate process, so killing the game's process leaves RestartActivity running.
        assertNotEquals(game.getApplicationInfo().processName,
                game.getPackageManager().getActivityInfo(restart.getComponent(), 0).processName);
    }

    @Test
    public void restartKillsOnlyTheOldGameAndRelaunchesInAFreshTask() {
        Intent launch = restart(new Intent().putExtra("pid", 42));
        assertTrue(ShadowProcess.wasKilled(42));
        assertEquals(DW2Activity.class.getName(), launch.getComponent().getClassName());
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masked, because other flags may be set besides these two.
        assertEquals(fresh, launch.getFlags() & fresh);
        // Pid 7 is RestartActivity's own pid, and no pid at all falls back to -1; neither is
        // killed.
        restart(new Intent().putExtra("pid", 7));
        restart(new Intent());
        assertFalse(ShadowProcess.wasKilled(7));
        assertFalse(ShadowProcess.wasKilled(-1));
    }
}
