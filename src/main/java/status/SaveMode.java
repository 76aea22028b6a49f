/*
 * Three save modes; declaration order fixes ordinals from NON_CONSERVE to TEMPS_REEL.
 */
package status;

public enum SaveMode {
    NON_CONSERVE,
    DIFFERE,
    TEMPS_REEL
};
