// Stand-in for androidx.core's PatternsCompat (androidx is not on Maven Central): hands on to the platform.
package androidx.core.util;

import android.util.Patterns;

import java.util.regex.Pattern;

public final class PatternsCompat {
    public static final Pattern IP_ADDRESS = Patterns.IP_ADDRESS;
}
