/*
 * Maps integer codes to named constants with readable labels. The static initializer builds each
 * of the nine constants and adds it to the shared values list, in ascending code order. fromCode
 * searches that list by code. Each label, and the prefix used for codes that are not in the list,
 * is passed through toChars and then decode before use.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class CodeName {
    final int code;
    final String label;
    /**
     * Filled once by the static initializer and then only read, so fromCode's linear scan sees
     * every registered constant. The unknown-code instances that fromCode builds are never added.
     */
    static List<CodeName> values;
    static final CodeName SERVER_NAME;
    static final CodeName MAX_FRAGMENT_LENGTH;
    static final CodeName CLIENT_CERTIFICATE_URL;
    static final CodeName TRUSTED_CA_KEYS;
    static final CodeName TRUNCATED_HMAC;
    static final CodeName STATUS_REQUEST;
    static final CodeName ELLIPTIC_CURVES;
    static final CodeName EC_POINT_FORMATS;
    static final CodeName RENEGOTIATION_INFO;
    private static final String unknownPrefix = decode(toChars(""));

    private CodeName(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    static CodeName fromCode(final int code) {
        for (final CodeName value : CodeName.values) {
            if (value.code == code) {
                return value;
            }
        }
        // An unmatched code gets a new instance on each call, and that instance is not cached. For
        // example, fromCode(35) labels it unknownPrefix + "35", and two such calls return two
        // distinct objects, so compare codes rather than references.
        return new CodeName(code, CodeName.unknownPrefix + code);
    }

    private static CodeName register(final int code, final String string) {
        final CodeName value = new CodeName(code, string);
        CodeName.values.add(value);
        return value;
    }

    // Single-character constants carry an extra mask on their only character.
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // A one-character constant is masked twice: here with 0x6b, and then in decode with
            // 126 at index 0. Its character therefore ends up XORed with 0x15 in total.
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // Removes the cyclic XOR mask from an embedded string constant.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key repeats every five characters. For example, index 7 gives 7 % 5 = 2 and uses
            // key 51. decode changes the array in place and interns the result, so equal labels
            // share one String instance.
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    static {
        // Capacity 8 is only an initial size; the ninth register call makes the list grow.
        CodeName.values = new ArrayList<>(8);
        SERVER_NAME = register(0, decode(toChars("")));
        MAX_FRAGMENT_LENGTH = register(1, decode(toChars("")));
        CLIENT_CERTIFICATE_URL = register(2, decode(toChars("")));
        TRUSTED_CA_KEYS = register(3, decode(toChars("")));
        TRUNCATED_HMAC = register(4, decode(toChars("")));
        STATUS_REQUEST = register(5, decode(toChars("")));
        ELLIPTIC_CURVES = register(10, decode(toChars("")));
        EC_POINT_FORMATS = register(11, decode(toChars("")));
        RENEGOTIATION_INFO = register(65281, decode(toChars("")));
    }
}
