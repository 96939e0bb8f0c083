package kd.laver.dfa.common.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Ranks candidate names by edit distance to a query.
 */
public class EditDistanceCalculator {

    /**
     * The n candidates closest to the query, nearest first. A candidate is scored by how many
     * edits it takes to find it inside the query (so a metric named in a longer question scores
     * 0), ties by the edit distance between the whole texts, then by the original order.
     */
    public List<String> findTopNClosestMetrics(String query, List<String> candidates, int n) {
        List<String> result = new ArrayList<>();
        if (candidates == null || candidates.isEmpty() || n <= 0) {
            return result;
        }
        String q = query == null ? "" : query;
        List<Scored> scored = new ArrayList<>(candidates.size());
        for (String candidate : candidates) {
            String c = candidate == null ? "" : candidate;
            scored.add(new Scored(candidate, substringDistance(c, q), levenshtein(c, q)));
        }
        scored.sort(Comparator.comparingInt((Scored s) -> s.inQuery).thenComparingInt(s -> s.whole));
        for (int i = 0; i < Math.min(n, scored.size()); i++) {
            result.add(scored.get(i).name);
        }
        return result;
    }

    /**
     * Fewest edits that turn the pattern into some substring of the text.
     */
    private static int substringDistance(String pattern, String text) {
        int m = pattern.length();
        int[] prev = new int[m + 1];
        int[] curr = new int[m + 1];
        for (int i = 0; i <= m; i++) {
            prev[i] = i;
        }
        int best = prev[m];
        for (int j = 1; j <= text.length(); j++) {
            curr[0] = 0;
            for (int i = 1; i <= m; i++) {
                int cost = pattern.charAt(i - 1) == text.charAt(j - 1) ? 0 : 1;
                curr[i] = Math.min(Math.min(curr[i - 1] + 1, prev[i] + 1), prev[i - 1] + cost);
            }
            best = Math.min(best, curr[m]);
            int[] t = prev;
            prev = curr;
            curr = t;
        }
        return best;
    }

    /**
     * Levenshtein distance between the two texts.
     */
    private static int levenshtein(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = curr;
            curr = t;
        }
        return prev[b.length()];
    }

    private static final class Scored {
        private final String name;
        private final int inQuery;
        private final int whole;

        Scored(String name, int inQuery, int whole) {
            this.name = name;
            this.inQuery = inQuery;
            this.whole = whole;
        }
    }
}
