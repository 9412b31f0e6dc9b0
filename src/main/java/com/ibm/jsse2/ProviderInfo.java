/*
 * Sets up, once at class load, whether compat mode is on and which provider name to report. A
 * system property is read inside doPrivileged. Compat mode is on only when the property exists and
 * equals a fixed constant, ignoring case. providerName is then set to one of two constants
 * depending on that mode. When debugging is enabled, the mode is reported and every installed
 * provider name is printed. The getters simply return these static fields.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class ProviderInfo {
    /**
     * Debug.getInstance may yield null, so every debug print below first checks debug for null.
     */
    static final Debug debug = Debug.getInstance(decode(toChars("")));
    static boolean compatMode;
    static String providerName;

    public static boolean isCompatMode() {
        return ProviderInfo.compatMode;
    }

    public static String getProviderName() {
        return ProviderInfo.providerName;
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Combined with key 68 at index 0 in decode, a single character ends up XORed with
            // 0x7d.
            chars[0] ^= 0x39;
        }
        return chars;
    }

    // Removes the cyclic XOR mask from an embedded string constant.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    static {
        // The read runs in a privileged block so it can succeed under a security manager even when
        // calling code lacks property permission.
        final String systemPropStr = AccessController.<String>doPrivileged(new PrivilegedAction<String>() {
            // Initialized in the anonymous class's own static block, using its own five-key cycle,
            // before run() can read it.
            private static final String propertyName;

            static {
                // Removes the cyclic XOR mask from the property name constant.
                final char[] chars = "".toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    final int key;
                    switch (i % 5) {
                        case 0:
                            key = 49;
                            break;
                        case 1:
                            key = 13;
                            break;
                        case 2:
                            key = 75;
                            break;
                        case 3:
                            key = 90;
                            break;
                        default:
                            key = 63;
                            break;
                    }
                    chars[i] ^= key;
                }
                propertyName = new String(chars).intern();
            }

            @Override
            public String run() {
                // Returns null when the property is unset; that case leads to compat mode being
                // false.
                return System.getProperties().getProperty(propertyName);
            }
        });
        if (systemPropStr != null) {
            // Any value other than the constant, ignoring case, leaves compat mode off.
            ProviderInfo.compatMode = systemPropStr.equalsIgnoreCase(decode(toChars("")));
        } else {
            ProviderInfo.compatMode = false;
        }
        if (ProviderInfo.compatMode) {
            if (ProviderInfo.debug != null && Debug.isOn(decode(toChars("")))) {
                System.out.println(decode(toChars("")));
            }
            ProviderInfo.providerName = decode(toChars(""));
        } else {
            ProviderInfo.providerName = decode(toChars(""));
        }
        if (ProviderInfo.debug != null && Debug.isOn(decode(toChars("")))) {
            System.out.println(decode(toChars("")));
            final Provider[] providers = Security.getProviders();
            // Security.getProviders returns the providers in preference order, so the list is
            // printed in that order.
            for (int i = 0; i < providers.length; ++i) {
                System.out.println("" + providers[i].getName());
            }
        }
    }
}
