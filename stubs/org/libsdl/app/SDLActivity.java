package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java activity, which SDL ships as source in its Android project and no registry
 * serves. It holds only what DW2Activity uses. No native library can load here, so onCreate logs the
 * libraries it would load, in order, and the arguments it would hand to main.
 */
public class SDLActivity extends Activity {

    // the view that the keyboard types into
    protected static View mTextEdit;

    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String lib : getLibraries()) {
            Log.i("SDL", "load " + lib);
        }
        Log.i("SDL", "main " + Arrays.toString(getArguments()));
        // Real SDL creates its text view only for text input; here it is always the content.
        mTextEdit = new View(this);
        setContentView(mTextEdit);
    }
}
