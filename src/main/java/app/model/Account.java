/*
 * Holds one account's username, domain and enabled and visible flags; the constructor sets all
 * four and only getters exist, so an instance never changes after construction.
 */
package app.model;

public final class Account
{

    private String username;
    private String domain;
    private boolean enabled;
    private boolean visible;

    public Account(String username, String domain, boolean enabled, boolean visible)
    {
        this.username = username;
        this.domain = domain;
        this.enabled = enabled;
        this.visible = visible;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getDomain()
    {
        return domain;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final boolean isVisible()
    {
        return visible;
    }

}
