package phone;

public final class PhoneNumberFormatter {

    private PhoneNumberFormatter() {
    }

    // Digits only: the form kept in the normalized_phone_number columns and compared against.
    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("[^0-9]", "");
    }

    // Dialable form: separators dropped, a leading '+' kept.
    public static String format(String number) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        return (trimmed.startsWith("+") ? "+" : "") + normalize(trimmed);
    }

    // Same number whether written with '+' or with the 00 international prefix.
    public static String toComparableForm(String number) {
        String digits = normalize(number);
        if (digits != null && number.trim().startsWith("00")) {
            return digits.substring(2);
        }
        return digits;
    }
}
