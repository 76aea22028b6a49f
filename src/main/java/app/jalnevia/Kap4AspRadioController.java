package app.jalnevia;

/**
 * Contrôleur d'appels radio pour les terminaux KAP4 « asphalte » (terminal_radio kap4_asp), sans
 * comportement spécifique.
 */
public class Kap4AspRadioController extends RadioController {
}
