/*
 * Contract for table loaders that have a numeric config id and apply versioned updates read from a
 * bit stream.
 */
package app.flu.table;

import app.text.BitReader;

public interface ConfigEntry {
    int getConfigId();

    void applyUpdate(int version, BitReader reader);
}
