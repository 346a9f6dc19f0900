package com.zalberen.agent.ussd.signature;

import com.zalberen.agent.ussd.baseline.UssdMenuOptionParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure-string label-signature verdict helper — no Android dependencies.
 *
 * <p>Given the current menu options + an expected digit + a stored label signature, decides:
 * <ul>
 *   <li>{@link Verdict#MATCH} — the digit still carries the same label.</li>
 *   <li>{@link Verdict#RELOCATED} — the digit's label differs, but the stored label exists at
 *       exactly one digit.</li>
 *   <li>{@link Verdict#NOT_FOUND} — the stored label is neither at the digit nor at exactly one
 *       other digit.</li>
 *   <li>{@link Verdict#NO_SIGNATURE_YET} — there is no stored signature yet.</li>
 * </ul>
 *
 * <p>Matching is case- and whitespace-insensitive. A match at the expected digit always wins
 * over a re-find elsewhere.
 */
public final class UssdStepSignatureMatcher {

    private UssdStepSignatureMatcher() {
    }

    /** Result of the verdict call. */
    public enum Verdict {
        NO_SIGNATURE_YET,
        MATCH,
        RELOCATED,
        NOT_FOUND
    }

    /** Outcome of {@link #match} — includes the found digit for RELOCATED, else null. */
    public static final class MatchResult {
        public final Verdict verdict;
        /** Non-null only when {@link #verdict} == {@link Verdict#RELOCATED}. */
        public final String relocatedDigit;
        /** The label currently at the expected digit (for logging), or null if absent. */
        public final String labelAtExpectedDigit;

        MatchResult(Verdict verdict, String relocatedDigit, String labelAtExpectedDigit) {
            this.verdict = verdict;
            this.relocatedDigit = relocatedDigit;
            this.labelAtExpectedDigit = labelAtExpectedDigit;
        }
    }

    /**
     * Decide the verdict for one step's stored signature.
     *
     * @param options the currently-visible options from the dialog.
     * @param expectedDigit the digit the step stored (e.g. "2").
     * @param storedLabel the label the step observed at {@code expectedDigit} last time.
     * @return the verdict + optional relocated digit + the label currently at the expected digit
     *         (for diagnostics). Never null.
     */
    public static MatchResult match(List<UssdMenuOptionParser.MenuOption> options,
                                    String expectedDigit,
                                    String storedLabel) {
        // This lookup runs before the signature check so that every verdict, including
        // NO_SIGNATURE_YET, reports what the expected digit shows now.
        String liveAtDigit = labelForDigit(options, expectedDigit);
        if (storedLabel == null || storedLabel.trim().isEmpty()) {
            return new MatchResult(Verdict.NO_SIGNATURE_YET, null, liveAtDigit);
        }
        String normStored = normalize(storedLabel);
        // This check runs before the relocation scan, so a label that is repeated at other digits
        // still counts as MATCH here.
        if (liveAtDigit != null && normalize(liveAtDigit).equals(normStored)) {
            return new MatchResult(Verdict.MATCH, null, liveAtDigit);
        }
        // Find a unique digit carrying the same label.
        List<String> relocatedDigits = new ArrayList<>();
        if (options != null) {
            for (UssdMenuOptionParser.MenuOption o : options) {
                if (o == null || o.label == null) continue;
                if (normalize(o.label).equals(normStored)) {
                    relocatedDigits.add(o.digit);
                }
            }
        }
        // Zero or several digits carrying the stored label both give NOT_FOUND, so a relocation is
        // reported only when the target is unambiguous. The parser can keep one digit with two
        // labels, so the found digit may equal the expected one.
        if (relocatedDigits.size() == 1) {
            return new MatchResult(Verdict.RELOCATED, relocatedDigits.get(0), liveAtDigit);
        }
        return new MatchResult(Verdict.NOT_FOUND, null, liveAtDigit);
    }

    /** Returns the label currently at {@code digit}, or null if absent. */
    private static String labelForDigit(List<UssdMenuOptionParser.MenuOption> options, String digit) {
        if (options == null || digit == null) return null;
        for (UssdMenuOptionParser.MenuOption o : options) {
            // When a digit appears more than once, the first row wins.
            if (o != null && digit.equals(o.digit)) {
                return o.label;
            }
        }
        return null;
    }

    private static String normalize(String s) {
        if (s == null) return "";
        // Java's `\s` does not include U+00A0, so strip non-breaking spaces explicitly before
        // removing all other whitespace.
        String stripped = s.replace("\u00a0", "");
        // Removing all whitespace makes "Buy Data", "BuyData" and "BUY  DATA" compare equal.
        return stripped.replaceAll("\\s+", "").toLowerCase(Locale.US);
    }
}
