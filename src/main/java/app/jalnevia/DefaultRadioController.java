package app.jalnevia;

/**
 * Contrôleur radio KAP4 par défaut, sans comportement spécifique.
 */
public class DefaultRadioController extends RadioController {
}
