/*
 * Pairs a serial number with a label; every receipt built by the constructor has version 3, and no
 * method changes it.
 */
package app.model;

public final class Receipt
{

    private long serial;
    private String label;
    private int version;

    public Receipt(long serial, String label)
    {
        this.serial = serial;
        this.label = label;
        this.version = 3;
    }

    public final String getLabel()
    {
        return label;
    }

    public final int getVersion()
    {
        return version;
    }

    public final long getSerial()
    {
        return serial;
    }

}
