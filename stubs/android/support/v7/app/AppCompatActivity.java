package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the support library's AppCompatActivity (the support library is not served). The
 * app's screens only need a plain Activity under this name.
 */
public class AppCompatActivity extends FragmentActivity {
}
