package app.util2;

public class NumberParser {

    /**
     * Parses a decimal integer, ignoring surrounding spaces. Text that is not a number gives 0.
     */
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
