package com.talvofen.speedcam.util;

import java.text.MessageFormat;

public class MessageFormatUtils {
    /**
     * Because every quote is doubled, a pattern can never quote a literal brace; each {n} is
     * always substituted.
     */
    public static String format(String pattern, Object... args) {
        // double single apostrophes so MessageFormat keeps them literally
        return MessageFormat.format(pattern.replaceAll("'", "''"), args);
    }
}
