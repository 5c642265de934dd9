/*
 * Text helpers for search: cleanQuery tidies what a player typed, and normalize and matches
 * compare queries loosely with candidate names.
 */
package dev.rentavan.customworkstations.menu;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class SearchText {

    /**
     * The limit counts code points rather than chars, so a surrogate pair counts as one.
     */
    static final int MAX_QUERY_CODE_POINTS = 50;

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private SearchText() {}

    static String cleanQuery(String input) {
        // Whitespace is stripped and each run becomes one space. A 60-code-point query is cut to
        // 50, then trailing spaces are stripped, so a cut right after a space leaves 49.
        String collapsed = WHITESPACE.matcher(input == null ? "" : input.strip()).replaceAll(" ");
        int codePoints = collapsed.codePointCount(0, collapsed.length());
        if (codePoints <= MAX_QUERY_CODE_POINTS) {
            return collapsed;
        }
        int end = collapsed.offsetByCodePoints(0, MAX_QUERY_CODE_POINTS);
        return collapsed.substring(0, end).stripTrailing();
    }

    /**
     * NFKD then mark removal turns "Épée" into "Epee". Runs of anything that isn't a letter or
     * digit become one space, so "Iron-Ingot!" normalizes to "iron ingot".
     */
    static String normalize(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        String decomposed = Normalizer.normalize(input, Normalizer.Form.NFKD);
        String withoutMarks = MARKS.matcher(decomposed).replaceAll("");
        String withoutPunctuation = SEPARATORS.matcher(withoutMarks).replaceAll(" ");
        return WHITESPACE.matcher(withoutPunctuation.strip()).replaceAll(" ")
                .toLowerCase(Locale.ROOT);
    }

    static boolean matches(String query, String candidate) {
        String normalizedQuery = normalize(query);
        // An empty normalized query matches every candidate, including a query made only of
        // punctuation.
        return normalizedQuery.isEmpty() || normalize(candidate).contains(normalizedQuery);
    }
}
