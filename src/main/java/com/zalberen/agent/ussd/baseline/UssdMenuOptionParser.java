package com.zalberen.agent.ussd.baseline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-string parser — no Android dependencies.
 *
 * <p>Reads a USSD dialog's visible text and returns a list of (digit, label) pairs.
 * Recognised forms, first hit on a line wins:
 * <ol>
 *   <li>Several {@code KEY: LABEL} options on one line.</li>
 *   <li>Line-format: {@code KEY: LABEL} or {@code KEY= LABEL} at start of a (trimmed) line.</li>
 *   <li>Dot-format: {@code NUMBER. LABEL} or {@code NUMBER) LABEL} at start of a (trimmed) line.</li>
 *   <li>Inline-format: {@code NUMBER: LABEL} anywhere in a line.</li>
 * </ol>
 *
 * <p>Trailing button tails ({@code "Send"}, {@code "Cancel"}, etc.) are stripped from the last
 * non-empty line, and labels that embed a navigation option ({@code "Funga 00: Rudi"}) are split
 * into two rows.
 */
public final class UssdMenuOptionParser {

    private UssdMenuOptionParser() {
    }

    /** A (digit, label) pair parsed from a visible dialog. */
    public static final class MenuOption {
        public final String digit;
        public final String label;
        /** Lower-cased label — convenience for substring matchers. */
        public final String labelLower;

        MenuOption(String digit, String label) {
            this.digit = digit;
            this.label = label;
            this.labelLower = label == null ? "" : label.toLowerCase(Locale.US);
        }
    }

    /** Button-tail words at the end of a line. */
    private static final Pattern TRAILING_BUTTONS = Pattern.compile(
            "\\s+(?:Cancel\\s+Send|Cancel\\s+OK|Ghairi\\s+Tuma|Ghairi\\s+Sawa|Send|Cancel|OK|Tuma|Ghairi|Sawa)$",
            Pattern.CASE_INSENSITIVE);
    /** Finds "key:" option starts at the line start or after whitespace, followed by a label. */
    private static final Pattern OPTION_START =
            Pattern.compile("(?:^|(?<=\\s))(\\d{1,3}|[#*])\\s*:\\s*(?=[^\\d\\s])");
    /** A navigation-key option embedded at the end of a label ("Funga 00: Rudi"). */
    private static final Pattern EMBEDDED_NAV =
            Pattern.compile("(?<=[A-Za-z])\\s*(00|98|99|#|\\*)\\s*:\\s*([A-Za-z][^\\n\\r]*)$");

    /** Option key: a number, or {@code #} / {@code *}. */
    private static final String KEY = "(?:\\d+|[#*])";
    /** Line-format: {@code KEY: LABEL} at start of a trimmed line. */
    private static final Pattern LINE_OPTION =
            Pattern.compile("^(" + KEY + ")\\s*[:=]\\s*(.+)$");
    /** Dot-format: {@code NUMBER. LABEL} at start of a trimmed line; the label must not start with a digit. */
    private static final Pattern DOT_LINE_OPTION =
            Pattern.compile("^(\\d{1,3})\\s*[.)]\\s*([^\\d\\s].*)$");
    /** Inline-format: {@code NUMBER: LABEL} anywhere in a line. */
    private static final Pattern INLINE_OPTION = Pattern.compile("(\\d+)\\s*[:=]\\s*([^\\n\\r]+)");

    /**
     * Parse a USSD dialog's visible text into a list of (digit, label) options.
     *
     * @param dialogText the dialog text. May be null / blank.
     * @return the parsed options, ordered by their on-screen appearance, without repeated
     *         digit/label pairs (label compared case-insensitively). Never null.
     */
    public static List<MenuOption> parse(String dialogText) {
        // Returns the shared immutable empty list, so callers must not add to the result.
        if (dialogText == null || dialogText.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<MenuOption> options = new ArrayList<>();
        Set<String> seenKey = new LinkedHashSet<>();

        // Splitting on runs of CR/LF also drops blank lines between them. A leading newline still
        // yields an empty first element, which the loop skips.
        String[] lines = dialogText.split("[\n\r]+");
        // The text is non-blank here, so this search always stops at a real line index.
        int lastNonEmpty = -1;
        for (int i = lines.length - 1; i >= 0; i--) {
            String s = lines[i];
            if (s != null && !s.trim().isEmpty()) {
                lastNonEmpty = i;
                break;
            }
        }
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            String line = lines[lineIndex] == null ? "" : lines[lineIndex].trim();
            // Strip a trailing button tail from the last non-empty line only.
            if (lineIndex == lastNonEmpty) {
                // The tail pattern needs whitespace before it, so a line that is only "Send" stays
                // as it is. The two-word forms come first so that "2: Data Cancel Send" loses both
                // words in one pass and becomes "2: Data".
                line = TRAILING_BUTTONS.matcher(line).replaceFirst("").trim();
            }
            if (line.isEmpty()) {
                continue;
            }
            // One visible line may carry several options ("1:Buy  2:Send  3:Balance"); split them.
            if (addSeveralOptions(options, seenKey, line)) {
                continue;
            }

            Matcher m = LINE_OPTION.matcher(line);
            if (m.matches()) {
                String label = m.group(2);
                Matcher ne = EMBEDDED_NAV.matcher(label);
                // This is reached only when no whitespace-led second key exists, so it catches a
                // nav key glued to the word, as in "Funga00: Rudi". Only 00, 98, 99, # and * split
                // off this way.
                if (ne.find()) {
                    addOption(options, seenKey, m.group(1), label.substring(0, ne.start()).trim());
                    addOption(options, seenKey, ne.group(1),
                            TRAILING_BUTTONS.matcher(ne.group(2)).replaceFirst(""));
                } else {
                    addOption(options, seenKey, m.group(1), label);
                }
                continue;
            }
            Matcher d = DOT_LINE_OPTION.matcher(line);
            if (d.matches()) {
                // The label may not start with a digit, so "1.5 GB" is not read as option 1.
                addOption(options, seenKey, d.group(1),
                        TRAILING_BUTTONS.matcher(d.group(2)).replaceFirst(""));
                continue;
            }
            // The label group runs greedily to the line end, so this loop adds at most one option
            // per line.
            Matcher inline = INLINE_OPTION.matcher(line);
            while (inline.find()) {
                addOption(options, seenKey, inline.group(1), inline.group(2));
            }
        }

        return options;
    }

    /**
     * Splits a line that carries several "key:" options, or one that does not start at the line
     * start, into separate options; each label runs up to the next option start.
     * Returns true when it consumed the line.
     */
    private static boolean addSeveralOptions(List<MenuOption> options, Set<String> seen, String line) {
        Matcher optionStart = OPTION_START.matcher(line);
        List<int[]> starts = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        while (optionStart.find()) {
            starts.add(new int[] {optionStart.start(), optionStart.end()});
            keys.add(optionStart.group(1));
        }
        // A single option that starts mid-line is still consumed here. Text before the first key
        // is dropped, so "Chagua 1:Data" yields only 1 with "Data".
        if (starts.isEmpty() || (starts.size() == 1 && starts.get(0)[0] == 0)) {
            return false;
        }
        for (int i = 0; i < starts.size(); i++) {
            // Each label stops where the next key starts, so "1:Buy  2:Send" gives "Buy" and
            // "Send". The lookahead in OPTION_START keeps "12:30" from being split as a key.
            int labelEnd = (i + 1 < starts.size()) ? starts.get(i + 1)[0] : line.length();
            String label = line.substring(starts.get(i)[1], labelEnd).trim();
            Matcher ne = EMBEDDED_NAV.matcher(label);
            if (ne.find()) {
                addOption(options, seen, keys.get(i), label.substring(0, ne.start()).trim());
                addOption(options, seen, ne.group(1), ne.group(2));
            } else {
                addOption(options, seen, keys.get(i), label);
            }
        }
        return true;
    }

    /** True when a parsed option carries the given digit. */
    public static boolean hasDigit(List<MenuOption> options, String digit) {
        // Digits compare as exact strings, so "01" does not match "1".
        if (digit == null || digit.isEmpty() || options == null || options.isEmpty()) {
            return false;
        }
        for (MenuOption o : options) {
            if (digit.equals(o.digit)) return true;
        }
        return false;
    }

    /** Joined {@code "digit:label | digit:label | ..."} view of the options, for diagnostics. */
    public static String joinedLabels(List<MenuOption> options) {
        if (options == null || options.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (MenuOption o : options) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(o.digit).append(':').append(o.label);
        }
        return sb.toString();
    }

    private static void addOption(List<MenuOption> options, Set<String> seen,
                                  String digit, String label) {
        if (digit == null || label == null) return;
        String d = digit.trim();
        String l = label.trim();
        if (d.isEmpty() || l.isEmpty()) return;
        // The dedup key is the digit plus the lower-cased label. One label at two digits, or two
        // labels at one digit, stay as separate rows.
        String key = d + '|' + l.toLowerCase(Locale.US);
        if (seen.add(key)) {
            options.add(new MenuOption(d, l));
        }
    }
}
