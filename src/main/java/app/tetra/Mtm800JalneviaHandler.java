package app.tetra;

import app.sync.DataObjectHandler;

/**
 * Volume, folders and groups for the MTM800/MTM800E terminals: the PEI dialogue is chosen by the
 * radio module's mode, so the TETRA handling serves them as the other terminals.
 */
public class Mtm800JalneviaHandler extends DataObjectHandler {
}
