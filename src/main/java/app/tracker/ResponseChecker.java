/*
 * Declares a Boolean check of modem response lines, which the implementations here leave null
 * while the outcome is still undecided.
 */
package app.tracker;

import java.util.List;

public interface ResponseChecker
{
    public Boolean checkResponse(List<String> response);
}
