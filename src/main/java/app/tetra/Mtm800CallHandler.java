package app.tetra;

import app.sync.AnnuaireSync;

/**
 * Radio calls for the MTM800/MTM800E terminals: the PEI dialogue is chosen by the radio module's
 * mode, so calls go through the TETRA call handling as for the other terminals.
 */
public class Mtm800CallHandler extends AnnuaireSync {
}
