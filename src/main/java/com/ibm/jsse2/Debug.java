package com.ibm.jsse2;

/**
 * Debug trace switch: tracing is on when the system property
 * javax.net.debug is set and names the option.
 */
public class Debug {

    private Debug() {
    }

    /**
     * Returns a Debug for the option when it is on, else null.
     */
    public static Debug getInstance(final String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(final String option) {
        final String property = System.getProperty("javax.net.debug");
        return property != null && property.contains(option);
    }
}
