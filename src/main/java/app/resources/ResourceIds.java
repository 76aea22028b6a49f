/*
 * Groups four fixed integer identifiers as public constants so other code can refer to them by
 * name.
 */
package app.resources;

public final class ResourceIds {
    public static final int firstId = 2131755014;
    public static final int secondId = 2131755167;
    public static final int thirdId = 2131755357;
    public static final int fourthId = 2131755369;
}
