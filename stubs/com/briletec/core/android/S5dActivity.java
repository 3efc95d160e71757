// Stand-in for the plugin's own activity, which a plugin file brings on a device; tests only.
package com.briletec.core.android;

import android.app.Activity;

public class S5dActivity extends Activity {
}
