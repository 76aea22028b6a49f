package app.api;

/**
* <p>Description : Etat d'un équipement lorsqu'il est lu </p>
*/
public interface DeviceStatus
{
    /**
     * Retourne le status de la lecture de l'equipement demandé par la requete
     * @return reuslt code
     */
   String getErrorCode();
   
   /**
    * Returns the expected response matching the reques
    * @return the expected response
    */
   String getResponse();
   
   String getCommand();
   
   String getDescription();
   
   int getRetryCount();
   
   String getPrefix();
   
   String getSuffix();

   /**
    * The value is in milliseconds, so a value in seconds must be converted first.
    */
   int getTimeoutMs();
}
