/*
 * Links a count and text to a Conversation: wrapping an existing conversation gives count 1 and
 * empty text, while the count-and-text constructor creates a fresh Conversation whose timestamp is
 * -1.
 */
package app.model;

public final class Thread
{

    private String text;
    private Conversation details;
    private int count;

    public Thread(Conversation details)
    {
        this.count = 1;
        this.text = "";
        this.details = details;
    }

    public Thread(int count, String text)
    {
        this.count = count;
        this.text = text;
        this.details = new Conversation();
    }

    public final String getText()
    {
        return text;
    }

    public final Conversation getDetails()
    {
        return details;
    }

    public final int getCount()
    {
        return count;
    }

}
