/*
 * Tests dw2InstallApk, called as native code calls it, against Robolectric's package manager and
 * installer. Each test gets a fresh activity and a temp apk of 1000 zero bytes. The tests cover
 * the detour to the unknown-sources setting, retries after a missing file, repeated installs that
 * replace earlier sessions, and the result broadcast that relays a confirm intent. Log lines under
 * the DW2O tag are read through LaunchTest.logs.
 */
package cc.dw2o.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** dw2InstallApk installs an update through a package installer session. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * Action of the receiver that gets the session results; the last test sends it by hand.
     */
    static final String RESULT = "cc.dw2o.online.INSTALL_RESULT";

    ActivityController<DW2Activity> controller = Robolectric.buildActivity(DW2Activity.class).setup();
    DW2Activity game = controller.get();
    PackageInstaller installer = game.getPackageManager().getPackageInstaller();
    ShadowPackageManager packages = shadowOf(game.getPackageManager());
    String apk;

    @Before
    public void writeApk() throws Exception {
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        // The size shows up in the log as "committed (1000 bytes)".
        apk = Files.write(file.toPath(), new byte[1000]).toString();
        // Robolectric keeps this setting from one test to the next
        packages.setCanRequestPackageInstalls(false);
    }

    void install(String path) throws Exception {
        HooksTest.fromNative(() -> game.dw2InstallApk(path));
    }

    @Test
    public void withoutPermissionItAsksAndTheNextResumeInstalls() throws Exception {
        // Without permission, only the settings screen for this package starts and no session
        // opens.
        install(apk);
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:cc.dw2o.online", ask.getDataString());
        assertTrue(installer.getAllSessions().isEmpty());
        packages.setCanRequestPackageInstalls(true);
        // The path is kept, and the next resume installs it once permission is granted.
        controller.pause().resume();
        assertEquals(1, installer.getAllSessions().size());
        assertTrue(LaunchTest.logs("DW2O").contains("[update] install session 1 committed (1000 bytes)"));
    }

    @Test
    public void withPermissionLeftoversGoAndEachApkIsCommitted() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // A missing file must log a FileNotFoundException rather than throw into the native
        // caller.
        install(apk + ".missing");
        List<String> failed = LaunchTest.logs("DW2O");
        assertTrue(failed.get(failed.size() - 1).startsWith("[update] install failed: java.io.FileNotFoundException"));
        install(apk);
        install(apk);
        // Three installs made sessions 1, 2 and 3, and only 3 is left, so every new install clears
        // the earlier sessions.
        assertEquals(3, installer.getAllSessions().get(0).getSessionId());
        assertEquals(1, installer.getAllSessions().size());
        // Two commits give two status lines, while only one result receiver stays registered.
        assertEquals(2, LaunchTest.logs("DW2O").stream().filter(m -> m.startsWith("[update] install status ")).count());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(RESULT)).count());
    }

    @Test
    public void pendingUserActionStartsTheConfirmIntent() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        install(apk);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        game.sendBroadcast(new Intent(RESULT).setPackage(game.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // An empty hook only drains the main looper, so the receiver handles the broadcast.
        HooksTest.fromNative(() -> { });
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // Exactly NEW_TASK, since the confirm intent is started from a receiver.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }
}
