package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment: AndPermission's overloads name it, so javac needs
 * the class. The app never makes one.
 */
public class Fragment {
}
