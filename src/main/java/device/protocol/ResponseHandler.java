package device.protocol;

import app.tracker.CommandSender;
import java.util.ArrayList;

/** Interface de gestion de réponse */
public interface ResponseHandler {

	/**
	 * Méthode appelée à la réception d'une réponse
	 * 
	 * @param responseDatas
	 *            Tableau des données du message reçu
	 * @param sender
	 *            Objet appelant
	 */
	public short onResponse(ArrayList<String[]> responseDatas, int size, int position, boolean isLast, Object tag, CommandSender sender);

}
