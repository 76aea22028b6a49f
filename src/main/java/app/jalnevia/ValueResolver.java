package app.jalnevia;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface ValueResolver {

    /**
     * Résout une valeur entière.
     */
    int resolve(Object who, String value);

}
