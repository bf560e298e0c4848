/*
 * Immutable code, label and expiry triple; the two-argument constructor stores -1 as the expiry,
 * while the three-argument one keeps whatever value is passed.
 */
package app.model;

public final class Token
{

    private final int code;
    private final String label;
    private final long expiry;

    public Token(int code, String label)
    {
        this.code = code;
        this.label = label;
        this.expiry = -1;
    }

    public Token(int code, String label, long expiry)
    {
        this.code = code;
        this.label = label;
        this.expiry = expiry;
    }

    public final long getExpiry()
    {
        return expiry;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getCode()
    {
        return code;
    }

}
