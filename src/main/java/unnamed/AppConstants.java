package unnamed;

/**
 * Unit: 应用程序常用常量定义类；
 * <p/>
 * Description: 存放应用程序常用的常数定义。
 */

public class AppConstants {
    /**
     * 缓存间隔：5小时；
     */
    public static int cacheTimeout = 18000;
    /**
     * 缓存有效时间：30天；
     */
    public static int cacheExpiry = 2592000;
    /**
     * 每页数据条数
     */
    public static int pageSize = 15;

    public static String secretKey = "YOUR_16BYTE_KEY_";      //秘钥
    public static String secretIv = "YOUR_16_BYTE_IV_";         //向量
}
