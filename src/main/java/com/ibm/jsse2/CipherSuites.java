package com.ibm.jsse2;

final class CipherSuites {
    static final CipherSuite NULL_CIPHER = new CipherSuite("NULL", null);

    private CipherSuites() {
    }

    static final class CipherSuite {
        final String name;
        // JCE transformation of the bulk cipher, null for the null cipher
        final String algorithm;
        // True when the JCE has the bulk cipher.
        final boolean supported;

        CipherSuite(final String name, final String algorithm) {
            this.name = name;
            this.algorithm = algorithm;
            this.supported = algorithm == null || isAvailable(algorithm);
        }

        private static boolean isAvailable(final String algorithm) {
            try {
                CipherFactory.getCipher(algorithm);
                return true;
            } catch (final Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
