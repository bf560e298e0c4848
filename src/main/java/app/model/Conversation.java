/*
 * Carries one conversation's list data as a Record: title, subtitle, read and pinned flags, a
 * timestamp, and JSON arrays of participants, attachments, reactions and mentions. getValue
 * returns the title, and identity rests on the timestamp alone, because equals ignores every other
 * field.
 */
package app.model;

import records.Record;

import org.json.JSONArray;

public final class Conversation extends Record
{

    private boolean pinned;
    private boolean read;
    private long timestamp;
    private String title;
    private String subtitle;
    /**
     * The arrays are stored and returned as the same objects, so changes made through a getter
     * show in this conversation.
     */
    private JSONArray participants;
    private JSONArray attachments;
    private JSONArray reactions;
    private JSONArray mentions;

    public Conversation()
    {
        // -1 remains the timestamp until setTimestamp runs, so two conversations that were never
        // given one compare equal.
        this.timestamp = -1;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Example: two conversations with timestamp 42 but different titles are equal; null or any
        // other class gives false.
        boolean collection;
        if (obj == null || getClass() != obj.getClass())
            collection = false;
        else
            collection = timestamp == ((Conversation)obj).timestamp;
        return collection;
    }

    @Override
    public final String getValue()
    {
        return title;
    }

    public final boolean isRead()
    {
        return read;
    }

    public final boolean isPinned()
    {
        return pinned;
    }

    public final String getSubtitle()
    {
        return subtitle;
    }

    public final JSONArray getParticipants()
    {
        return participants;
    }

    public final JSONArray getAttachments()
    {
        return attachments;
    }

    public final JSONArray getReactions()
    {
        return reactions;
    }

    public final long getTimestamp()
    {
        return timestamp;
    }

    public final String getTitle()
    {
        return title;
    }

    public final JSONArray getMentions()
    {
        return mentions;
    }

    public final void setRead(boolean read)
    {
        this.read = read;
    }

    public final void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public final void setParticipants(JSONArray participants)
    {
        this.participants = participants;
    }

    public final void setAttachments(JSONArray attachments)
    {
        this.attachments = attachments;
    }

    public final void setReactions(JSONArray reactions)
    {
        this.reactions = reactions;
    }

    public final void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Sets the pinned flag that isPinned returns; no other method writes it.
     */
    public final void setAdmin(boolean pinned)
    {
        this.pinned = pinned;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final void setMentions(JSONArray mentions)
    {
        this.mentions = mentions;
    }

}
