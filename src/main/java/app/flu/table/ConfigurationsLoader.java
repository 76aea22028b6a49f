package app.flu.table;

import app.log.LogListener.LogLevel;
import app.cache2.GlobalLogger;
import services.ServiceLocator;
import app.text.CommonUtils;
import app.config2.InscriptionManager;
import java.io.File;

/**
 * Chargateur de la table local avec les configurations sauvegardées des applications. Cela ne stocke pas directement
 * les configurations. Le fichier est lu et transmis au {@link InscriptionManager} pour qu'il traite les données.
 */
class ConfigurationsLoader extends TableLoader {
    @Override
    public String getTableName() {
        return "configurations";
    }

    @Override
    public boolean isTransient() {
        return false;
    }

    @Override
    protected int loadFile(File file) {
        // There is no existence check. Any exception, including a null or wrongly typed service,
        // gives -1 and skips notifyLoaded.
        int result = 0;
        try {
            final InscriptionManager um = (InscriptionManager) ServiceLocator.getInstance().getModule("gestionusers");
            startProgress(0L);
            um.processSavedConfig(CommonUtils.readFileTextWithCharset(file, true));
            notifyLoaded(true, 1);
        } catch (final Exception e) {
            result = -1;
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "", logModule);
        }
        return result;
    }

    @Override
    public int getType() {
        return TableLoader.TYPE_OTHER;
    }

    /**
     * This loader stores nothing itself, so there is nothing to purge.
     */
    @Override
    public void purge() {
    }
}
