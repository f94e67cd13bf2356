package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity, which AndPermission checks for at run time.
 */
public class FragmentActivity extends Activity {
}
