/*
 * Reads one Android system property by calling the hidden SystemProperties.get through reflection,
 * with "" as the default; any failure is logged and also gives "".
 */
package unnamed;

public class SystemPropertyReader {
    /**
     * 通过反射读取 android.os.SystemProperties
     *
     * @return 属性值，未设置或读取失败时返回 ""
     */
    public static String getProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            SdkLogger.logWarning("getProperty exception: " + e.toString());
            return "";
        }
    }
}
