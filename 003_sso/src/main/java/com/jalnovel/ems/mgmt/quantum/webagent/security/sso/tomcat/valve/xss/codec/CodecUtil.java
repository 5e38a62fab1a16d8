package com.jalnovel.ems.mgmt.quantum.webagent.security.sso.tomcat.valve.xss.codec;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * Brings a value to its canonical form by decoding percent and HTML entity
 * encodings until it no longer changes. A value encoded more than once
 * (multiple) or with both encodings (mixed) is an intrusion when restricted.
 */
public enum CodecUtil {

    /**
     * There is one shared instance, and it keeps no state between calls.
     */
    INSTANCE;

    private static final Pattern PERCENT = Pattern.compile("%([0-9A-Fa-f]{2})");
    /**
     * Decimal references take up to 7 digits and hex ones up to 6, so parsing never overflows an
     * int. A reference without the closing ';' is not decoded.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9A-Fa-f]{1,6}|[A-Za-z]{2,6});");
    private static final Map<String, String> NAMED_ENTITIES = new HashMap<String, String>();

    static {
        NAMED_ENTITIES.put("lt", "<");
        NAMED_ENTITIES.put("gt", ">");
        NAMED_ENTITIES.put("amp", "&");
        NAMED_ENTITIES.put("quot", "\"");
        NAMED_ENTITIES.put("apos", "'");
        NAMED_ENTITIES.put("nbsp", "\u00a0");
    }

    /**
     * @param input the value
     * @param restrictMultiple refuse a value encoded more than once
     * @param restrictMixed refuse a value encoded both ways
     * @return the canonical value
     * @throws IntrusionException when a restricted encoding is found
     */
    public String canonicalize(final String input, final boolean restrictMultiple, final boolean restrictMixed)
            throws IntrusionException {
        Validate.notNull(input);
        String value = input;
        int rounds = 0;
        boolean percentUsed = false;
        boolean entityUsed = false;
        // Each round decodes percent first, then entities. The loop stops at the first round that
        // changes nothing, and it always ends because every change shortens the value.
        while (true) {
            String percentDecoded = decodePercent(value);
            String entityDecoded = decodeEntities(percentDecoded);
            percentUsed |= !percentDecoded.equals(value);
            entityUsed |= !entityDecoded.equals(percentDecoded);
            if (entityDecoded.equals(value)) {
                break;
            }
            // Counts only the rounds that change the value. "%253C" becomes "%3C", then "<", then
            // stays the same, so it takes 2 rounds.
            rounds++;
            value = entityDecoded;
        }
        boolean multiple = rounds > 1;
        // Both encodings count even when they occur in the same round: "%3Cscript&gt;" takes one
        // round but is mixed.
        boolean mixed = percentUsed && entityUsed;
        if ((multiple && restrictMultiple) || (mixed && restrictMixed)) {
            throw new IntrusionException("Input validation failure",
                    (multiple ? "Multiple" : "") + (multiple && mixed ? " and mixed" : mixed ? "Mixed" : "")
                            + " encoding detected in " + input);
        }
        return value;
    }

    private static String decodePercent(final String value) {
        Matcher matcher = PERCENT.matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            // Each %XX becomes one character with that code, not a UTF-8 byte, so "%C3%A9" gives
            // two characters.
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            // Quoting keeps a decoded '$' or '\' from being read as a group reference.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return matcher.appendTail(decoded).toString();
    }

    private static String decodeEntities(final String value) {
        Matcher matcher = ENTITY.matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement;
            if (entity.startsWith("#x") || entity.startsWith("#X")) {
                replacement = toCharacter(Integer.parseInt(entity.substring(2), 16), matcher.group());
            } else if (entity.startsWith("#")) {
                replacement = toCharacter(Integer.parseInt(entity.substring(1)), matcher.group());
            } else {
                // Names match case-insensitively, so "&LT;" gives "<". Names not in the table stay
                // as written.
                replacement = NAMED_ENTITIES.containsKey(entity.toLowerCase()) ? NAMED_ENTITIES.get(entity.toLowerCase())
                        : matcher.group();
            }
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(decoded).toString();
    }

    /** @return the character of a code point, or the entity itself when it names none */
    private static String toCharacter(final int codePoint, final String entity) {
        // A code point above 0x10FFFF, such as "&#x110000;", stays as the entity text.
        return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : entity;
    }
}
