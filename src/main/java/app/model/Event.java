/*
 * Mutable holder for an event's serial number, title, subtitle and three dates; each field is
 * written only by its setter and read back unchanged.
 */
package app.model;

import java.util.Date;

public final class Event
{

    private long serial;
    private String title;
    private String subtitle;
    /**
     * Start and end stay null until set, so readers must handle null for either one.
     */
    private Date startedAt = null;
    private Date endedAt = null;
    /**
     * Has no initializer and is also null until setCreatedAt runs.
     */
    private Date createdAt;

    public final String getTitle()
    {
        return title;
    }

    public final String getSubtitle()
    {
        return subtitle;
    }

    public final long getSerial()
    {
        return serial;
    }

    public final Date getStartedAt()
    {
        return startedAt;
    }

    public final Date getEndedAt()
    {
        return endedAt;
    }

    public final Date getCreatedAt()
    {
        return createdAt;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public final void setSerial(long serial)
    {
        this.serial = serial;
    }

    public final void setStartedAt(Date startedAt)
    {
        this.startedAt = startedAt;
    }

    public final void setEndedAt(Date endedAt)
    {
        this.endedAt = endedAt;
    }

    public final void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

}
