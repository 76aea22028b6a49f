/*
 * Common type of decoded radio lines; isValid tells whether decoding succeeded.
 */
package device.protocol;

/** Réponse décodée d'une ligne reçue de la radio */
public interface ParsedResponse {

	public boolean isValid();

}
