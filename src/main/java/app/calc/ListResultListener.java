/*
 * Callback that receives a list of string identifiers.
 */
package app.calc;

import java.util.ArrayList;

public interface ListResultListener {
    void onListReceived(ArrayList<String> rids);
}
