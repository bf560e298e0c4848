package phone;

public final class PhoneNumberFormatter {

    private PhoneNumberFormatter() {
    }

    // The number as written, separators dropped and a leading '+' kept when digits follow it: the
    // form kept in the normalized_phone_number columns and compared against.
    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        return (trimmed.matches("(?s)\\+.*[0-9].*") ? "+" : "") + trimmed.replaceAll("[^0-9]", "");
    }

    // Dialable form: the same as normalize.
    public static String format(String number) {
        return normalize(number);
    }

    // Same number whether written with '+' or with the 00 international prefix.
    public static String toComparableForm(String number) {
        String digits = normalize(number);
        if (digits != null && digits.startsWith("+")) {
            return digits.substring(1);
        }
        if (digits != null && number.trim().startsWith("00")) {
            return digits.substring(2);
        }
        return digits;
    }
}
