package cc.dw2o.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restart trampoline: kills the old game process and relaunches the app in a fresh task.
 */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The -1 default means no pid was passed, and the pid > 0 check then skips the kill.
        int pid = getIntent().getIntExtra("pid", -1);
        // the old game process must not out-live us
        if (pid > 0 && pid != android.os.Process.myPid())
            android.os.Process.killProcess(pid);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK starts the launcher activity in a fresh task with no old activities above
            // it.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
        // Ends this trampoline's own process once the relaunch has been requested.
        Runtime.getRuntime().exit(0);
    }
}
