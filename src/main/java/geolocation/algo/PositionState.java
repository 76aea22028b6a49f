package geolocation.algo;

/**
 * Modèle représentant la dernière position d'un mobile connu.
 */
public class PositionState {
    boolean hasGps;
    long lastTimeMs = 0;
    double lastLat = .0;
    double lastLon = .0;
    int lastSens = 0;
    int lastRoute = 0;
    /**
     * When true, the next delayed record restarts with DEBUT_PERIMETRE.
     */
    boolean emitted = false;
    int sampleCount = 0;
    int distanceAcc = 0;
}
