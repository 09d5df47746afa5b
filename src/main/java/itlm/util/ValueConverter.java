package itlm.util;

/**
 * Converts the text parameters of the servers into numbers.
 */
public class ValueConverter {

    /** Parses a decimal number; a comma is read as the decimal point. */
    public static double convert(String value) {
        // " 12,5 " gives 12.5; null or non-numeric text throws.
        return Double.parseDouble(value.trim().replace(',', '.'));
    }
}
