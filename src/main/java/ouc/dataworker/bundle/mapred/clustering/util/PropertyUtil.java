/*
 * Loads config.properties from this class's package on the classpath once, when the class is
 * initialised, and serves its values by key. getProperty returns null for any key the file does
 * not define.
 */
package ouc.dataworker.bundle.mapred.clustering.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * get config
 */
public class PropertyUtil {
    
    private static Properties properties;

    static {
        loadProps();
    }

    private synchronized static void loadProps(){
        properties = new Properties();
        InputStream in = null;
        // 路径不带'/'时相对于本类所在的包查找配置文件
        in = PropertyUtil.class.getResourceAsStream("config.properties");
        try {
            // A read failure is only printed, leaving properties empty so every lookup returns
            // null.
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(null != in) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static String getProperty(String key) {
        if(null == properties) {
            loadProps();
        }
        return properties.getProperty(key);
    }
}
