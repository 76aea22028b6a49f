/*
 * Immutable record built from a +CPBR line; it does no parsing itself, and its index may be -1
 * when the line's index was not a number.
 */
package response;

import device.protocol.ParsedResponse;

/**
 * One directory (phonebook) entry read from the radio: its index, name and number.
 */
public class PhonebookEntry implements ParsedResponse
{
    private final int index;
    private final String name;
    private final String number;

    public PhonebookEntry(int index, String name, String number)
    {
        this.index = index;
        this.name = name;
        this.number = number;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }

    public String getNumber()
    {
        return number;
    }

    @Override
    public boolean isValid()
    {
        // Always true; the constructor checks nothing.
        return true;
    }
}
