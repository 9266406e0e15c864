package com.priterex.android.essentialkit.utilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtil {

    /** Maps every byte to one char and back, so byte arrays survive being stored as strings. */
    public static final Charset CHAR_SET = StandardCharsets.ISO_8859_1;

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
