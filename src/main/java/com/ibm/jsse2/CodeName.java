package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

final class CodeName {
    final int code;
    final String label;
    static List<CodeName> values;
    static final CodeName ZERO;
    static final CodeName ONE;
    static final CodeName TWO;
    static final CodeName THREE;
    static final CodeName FOUR;
    static final CodeName FIVE;
    static final CodeName TEN;
    static final CodeName ELEVEN;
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
            chars[0] ^= 0x6b;
        }
        return chars;
    }

    // Removes the cyclic XOR mask from an embedded string constant.
    private static String decode(final char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            final int key;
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
        CodeName.values = new ArrayList<>(8);
        ZERO = register(0, decode(toChars("")));
        ONE = register(1, decode(toChars("")));
        TWO = register(2, decode(toChars("")));
        THREE = register(3, decode(toChars("")));
        FOUR = register(4, decode(toChars("")));
        FIVE = register(5, decode(toChars("")));
        TEN = register(10, decode(toChars("")));
        ELEVEN = register(11, decode(toChars("")));
        RENEGOTIATION_INFO = register(65281, decode(toChars("")));
    }
}
