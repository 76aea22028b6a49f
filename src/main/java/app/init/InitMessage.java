package app.init;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The outcome of the service's start, sent to the screens as the extra "INIT_OBJECT": whether a
 * licence answer exists (local or from the server), whether it allows the app, the refusal
 * reason and the allowed modules (";"-separated).
 */
public class InitMessage implements Serializable, Cloneable {

    private final boolean local;
    private final boolean authenticated;
    private final boolean fromServer;
    private final String authError;
    private final String modules;
    private String origin;
    private boolean resent;

    public InitMessage(boolean local, boolean authenticated, boolean fromServer, String authError, String modules, String origin) {
        this.local = local;
        this.authenticated = authenticated;
        this.fromServer = fromServer;
        this.authError = authError;
        this.modules = modules;
        this.origin = origin;
    }

    /** A failed start: no licence answer. */
    public InitMessage(String origin) {
        this(false, false, false, "", "", origin);
    }

    public boolean isInitialized() {
        return local || fromServer;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getAuthError() {
        return authError;
    }

    /** The allowed module list as received, which tells two grants apart. */
    public String getIdentifier() {
        return modules;
    }

    public ArrayList<String> getModules() {
        return new ArrayList<>(Arrays.asList(modules.split(";")));
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setResent(boolean resent) {
        this.resent = resent;
    }

    @Override
    public InitMessage clone() throws CloneNotSupportedException {
        return (InitMessage) super.clone();
    }
}
