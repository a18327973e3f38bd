// Stand-in for Qt for Android's QtActivity, which no registry serves. The real one loads the Qt
// application from the native library; this one is a plain Activity, so the app's activity runs.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
