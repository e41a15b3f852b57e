package cc.dw2o.online;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity hosting the game; adds the host hooks called from native code.
 */
public class DW2Activity extends SDLActivity {

    // focus request held while the game is in the foreground
    private AudioFocusRequest focus;

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so SDL3 is loaded before main.
        return new String[] { "SDL3", "main" };
    }

    // the "args" extra is honoured only for debuggable installs
    @Override
    protected String[] getArguments() {
        Intent intent = getIntent();
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String shell = (intent != null && debuggable) ? intent.getStringExtra("args") : null;
        if (shell == null || shell.trim().isEmpty()) {
            // No extra, a blank one, or a non-debuggable install all give no arguments.
            return new String[0];
        }
        // Trimming first keeps a leading empty token out of the split, so "  -a   b " gives ["-a",
        // "b"].
        return shell.trim().split("\\s+");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // claim game audio focus (re-claimed on every resume)
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null) {
            if (focus == null) {
                // Built once and reused, so onPause abandons the same request that was granted
                // here.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(change -> { })
                        .build();
            }
            audio.requestAudioFocus(focus);
        }
        // retry a deferred install (see dw2InstallApk) once the user has granted the
        // install permission in the settings screen.
        if (installWaiting != null && getPackageManager().canRequestPackageInstalls()) {
            String apk = installWaiting;
            // Cleared before retrying, so if permission is still missing, install() parks the path
            // again instead of it going stale.
            installWaiting = null;
            install(apk);
        }
    }

    // ---- host hooks called from native code ----

    public int dw2ShellVersion() {
        try {
            // The long version code is narrowed to int, so anything above 32 bits is lost. -1
            // means the lookup failed.
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return -1;
        }
    }

    public String dw2NativeLibDir() {
        return getApplicationInfo().nativeLibraryDir;
    }

    public boolean dw2Metered() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    public void dw2ImeReset() {
        // Called from native code off the UI thread, and restartInput has to run on the UI thread.
        runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (mTextEdit != null && imm != null) {
                imm.restartInput(mTextEdit);
            }
        });
    }

    // hands off to RestartActivity, which kills this process and relaunches the app
    public void dw2Restart() {
        Intent restart = new Intent(this, RestartActivity.class);
        // The pid lets RestartActivity kill this process before relaunching.
        restart.putExtra("pid", android.os.Process.myPid());
        restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restart);
    }

    // apk path parked until the install permission is granted
    private String installWaiting;

    // runs the install on the UI thread
    public void dw2InstallApk(final String apk) {
        // Native code calls this off the UI thread, and install() may start activities.
        runOnUiThread(() -> install(apk));
    }

    // result of the session commit (registered dynamically in install(), reused thereafter).
    private static final String INSTALL_ACTION = "cc.dw2o.online.INSTALL_RESULT";
    private static final String INSTALL_PERMISSION = "cc.dw2o.online.permission.INSTALL_RESULT";
    private BroadcastReceiver installResult;

    private void install(String apk) {
        try {
            if (!getPackageManager().canRequestPackageInstalls()) {
                // park it and open the per-app "install unknown apps" toggle; the user
                // flips it and comes back -- onResume retries here.
                installWaiting = apk;
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                Log.i("DW2O", "[update] install: asking for the install permission");
                return;
            }
            if (installResult == null) {
                // reports the commit result of the install session
                installResult = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        // -999 is a sentinel outside the installer's status codes, for a result
                        // with no status.
                        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
                        Log.i("DW2O", "[update] install status " + status + " "
                                + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                        // user action needed: the confirm dialog is this result's EXTRA_INTENT
                        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent start = i.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (start != null) { start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(start); }
                        }
                    }
                };
                // On API 33+ the receiver is registered not-exported; below that a signature
                // permission does it, so only broadcasts sent inside this app reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(installResult, new IntentFilter(INSTALL_ACTION), Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(installResult, new IntentFilter(INSTALL_ACTION), INSTALL_PERMISSION, null);
            }
            File apkFile = new File(apk);
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            // clear any session a previous attempt left behind (only ours count).
            for (PackageInstaller.SessionInfo s : installer.getMySessions()) {
                // A failed abandon is logged and skipped, so a new session is still created.
                try { installer.abandonSession(s.getSessionId()); }
                catch (Exception e) { Log.w("DW2O", "[update] abandon session " + s.getSessionId() + ": " + e); }
            }
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(getPackageName());
            params.setSize(apkFile.length());
            // The session id is also the PendingIntent request code, which gives each session its
            // own PendingIntent.
            int sid = installer.createSession(params);
            try (PackageInstaller.Session s = installer.openSession(sid)) {
                try (InputStream in = new FileInputStream(apkFile);
                     OutputStream out = s.openWrite("base.apk", 0, apkFile.length())) {
                    byte[] buf = new byte[65536];
                    // read() returns -1 at end of stream. The > 0 test also stops on a 0-byte
                    // read.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    s.fsync(out);
                }
                Intent r = new Intent(INSTALL_ACTION).setPackage(getPackageName());
                // The installer adds status extras to this intent, and on API 31+ that requires
                // FLAG_MUTABLE.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
                s.commit(PendingIntent.getBroadcast(this, sid, r, flags).getIntentSender());
            }
            Log.i("DW2O", "[update] install session " + sid + " committed (" + apkFile.length() + " bytes)");
        } catch (Exception e) {
            // Every failure ends here and is only logged. Native code gets no result back.
            Log.w("DW2O", "[update] install failed: " + e);
        }
    }

    @Override
    protected void onPause() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (installResult != null) unregisterReceiver(installResult);
        super.onDestroy();
    }
}
