/*
 * Declares one method that sends a command string on behalf of a given sender and returns an int
 * result.
 */
package app.tracker;

public interface CommandSender
{
    public int send(Object sender, String command);
}
