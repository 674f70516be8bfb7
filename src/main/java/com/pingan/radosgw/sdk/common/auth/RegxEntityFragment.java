/*
 * Classifies one URI template fragment, either a single path segment or a leading query
 * sub-resource, and turns it into a regular-expression piece. The constructor tests the text
 * against the fragment patterns to set type, throwing RuntimeException when none fits. It then
 * calls parseText, which rewrites braces and special characters into parsedText. Type, text and
 * parsedText are public fields filled in during construction.
 */
package com.pingan.radosgw.sdk.common.auth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegxEntityFragment {

    public static final int FRAGMENT_TYPE_VAR      = 0;                                                   // e.g. "/{xxx}"
    public static final int FRAGMENT_TYPE_CONSTANT = 1;                                                   // e.g. "/aap","/vvvv"
    public static final int FRAGMENT_TYPE_BUCKET   = 2;                                                   // e.g. "/{bucket}"
    public static final int FRAGMENT_TYPE_KEY      = 3;                                                   // e.g. "/{key}"
    public static final int FRAGMENT_TYPE_SUBRES   = 4;                                                   // e.g. "?uploadId"

    /**
     * Matches one or more characters other than '/', '?', '{' and '}', so each pattern below spans
     * exactly one fragment.
     */
    private static final String PATH_CHARACTOR = "[^/\\?\\{\\}]+";
    // /{var}, var can be a constant such as "bucket", "key"
    public static final Pattern PATTERN_FRAGMENT_TYPE_VAR = Pattern
                                                              .compile("^/\\{" + PATH_CHARACTOR + "\\}$");
    // /aaa
    public static final Pattern PATTERN_FRAGMENT_TYPE_CONSTANT = Pattern
                                                                   .compile("^/" + PATH_CHARACTOR + "$");
    // /{bucket}
    public static final Pattern PATTERN_FRAGMENT_TYPE_BUCKET = Pattern.compile("^/\\{bucket\\}$");
    // /{key}
    public static final Pattern PATTERN_FRAGMENT_TYPE_KEY    = Pattern.compile("^/\\{key\\}$");
    // ?subres
    public static final Pattern PATTERN_FRAGMENT_TYPE_SUBRES = Pattern
                                                                 .compile("^\\?" + PATH_CHARACTOR + "$");

    /**
     * valid formats are:  
     * "/{bucket}"; 
     * "/{key}"; 
     * "/{var}"; 
     * "/anytext"; 
     * "?uploadId"; 
     * @param fragment
     */
    public RegxEntityFragment(String fragment) {
        this.text = fragment;
        this.parsedText = "";

        // Bucket and key are tested before the general variable pattern because "/{bucket}" and
        // "/{key}" also match it. Example: "/{id}" is VAR, "/abc" is CONSTANT, "?uploadId" is
        // SUBRES, and "/a/b" throws.
        if (PATTERN_FRAGMENT_TYPE_BUCKET.matcher(fragment).matches()) {
            this.type = FRAGMENT_TYPE_BUCKET;
        } else if (PATTERN_FRAGMENT_TYPE_KEY.matcher(fragment).matches()) {
            this.type = FRAGMENT_TYPE_KEY;
        } else if (PATTERN_FRAGMENT_TYPE_VAR.matcher(fragment).matches()) {
            this.type = FRAGMENT_TYPE_VAR;
        } else if (PATTERN_FRAGMENT_TYPE_CONSTANT.matcher(fragment).matches()) {
            this.type = FRAGMENT_TYPE_CONSTANT;
        } else if (PATTERN_FRAGMENT_TYPE_SUBRES.matcher(fragment).matches()) {
            this.type = FRAGMENT_TYPE_SUBRES;
        } else {
            throw new RuntimeException("not a validate fragment " + fragment);
        }
        parseText();
    }

    /**
     * Alternation of a literal '+', a brace group, a literal '?' and a literal '*'. The brace
     * group is greedy, which is enough here because a valid fragment holds at most one brace pair.
     */
    private static final Pattern metaPattern = Pattern.compile(Pattern.quote("+").concat("|")
                                                                 .concat("(\\{.+\\})")
                                                                 .concat("|")
                                                                 .concat(Pattern.quote("?"))
                                                                 .concat("|")
                                                                 .concat(Pattern.quote("*")));

    public int    type;
    public String text;
    public String parsedText;

    public int    findStart;
    public int    findEnd;

    /**
     * Replacement strings go through appendReplacement, where a backslash escapes the next
     * character, so "\\\\+" in source yields \+ in parsedText. Example: "/{bucket}" gives /[^/]+,
     * "?uploadId" gives \?uploadId, and "/a*" gives /a.+.
     */
    private void parseText() {
        Matcher matcher = metaPattern.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String replacement = matcher.group(0);
            if ("+".equals(replacement)) {
                replacement = "\\\\+";
            } else if ("*".equals(replacement)) {
                replacement = ".+";
            } else if ("?".equals(replacement)) {
                replacement = "\\\\?";
            } else if (replacement.startsWith("{")) {
                replacement = "[^/]+";
            }
            matcher.appendReplacement(buffer, replacement);
        }
        matcher.appendTail(buffer);
        this.parsedText = buffer.toString();
    }
}
