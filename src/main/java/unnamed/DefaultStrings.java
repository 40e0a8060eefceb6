package unnamed;

/**
 * Unit: 默认值定义类；
 */

public class DefaultStrings {
    /**
     * 默认的值。
     */
    public static String defaultValue = "";
    /**
     * 默认的名称。
     */
    public static String defaultLabel = "";
}
