/*
 * Fixed set of seven inscription states; declaration order sets each constant's ordinal.
 */
package status;

public enum InscriptionState {
    COMPLETE,
    PARTIEL,
    DEBUT_PERIMETRE,
    RELATIF,
    ENREGISTREMENT,
    INSCRIPTION_TETRA_ATHENA_Y,
    INSCRIPTION_TETRA_ATHENA_Z;
};
