package app.locale;

import java.util.Locale;

/**
 * Provides commonly used {@link Locale} values.
 */
public final class LocaleConstants {

    /** The US locale. */
    public final static Locale usLocale = Locale.US;

}
