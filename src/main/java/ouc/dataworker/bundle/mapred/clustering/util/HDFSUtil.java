/*
 * Wraps common HDFS operations around one lazily built Hadoop Configuration that FileReadUtil also
 * uses: existence checks, creating folders, recursive removal, writing a string to a file and
 * listing a directory. Each operation opens a fresh FileSystem with FileSystem.newInstance and
 * closes it when done, so no instance is shared between calls. The configuration is assembled on
 * first use from the site files and job jar named in config.properties, unless setConfig has
 * installed one earlier.
 */
package ouc.dataworker.bundle.mapred.clustering.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;

/**
 * HDFS的文件操作类
 */

public class HDFSUtil {

    /**
     * Shared by every helper here and in FileReadUtil; it stays null until getConfig or setConfig
     * fills it.
     */
    private static Configuration configuration = null;

    /**
     * 判断某文件是否存在
     */
    public static boolean isExists(String filePath) throws IOException{
        Path path = new Path(filePath);
        FileSystem fs = FileSystem.newInstance(getConfig());
        if (fs.exists(path)){
            fs.close();
            return true;
        } else {
            fs.close();
            return false;
        }
    }

    /**
     * 创建文件夹
     */
    public static void mkdirs(String folder) throws IOException {
        Path path = new Path(folder);
        FileSystem fs = FileSystem.newInstance(getConfig());
        // mkdirs also creates any missing parent folders, and an existing folder is left as it is.
        if (!fs.exists(path))
            fs.mkdirs(path);
        fs.close();
    }

    /**
     * 删除目录下的所有所有文件和目录
     */
    public static void rmr(String folder) throws IOException {
        Path path = new Path(folder);
        FileSystem fs = FileSystem.newInstance(getConfig());
        if (fs.exists(path))
            fs.deleteOnExit(path);
        fs.close();
    }

    /**
     * 创建文件并写入值
     */
    public static void createFile(String file, String content) throws IOException {
        FileSystem fs = FileSystem.newInstance(getConfig());
        FSDataOutputStream os = null;
        try {
            // fs.create overwrites any existing file, and the string is encoded with the platform
            // default charset.
            os = fs.create(new Path(file));
            os.write(content.getBytes());
        } finally {
            // The stream is closed even when the write fails.
            if (os != null)
                os.close();
        }
        fs.close();
    }

    /**
     * 列出目录下所有文件
     */
    public static Map<String, String> listFiles(String path) throws Exception {
        FileSystem fs = FileSystem.newInstance(getConfig());
        FileStatus[] fileStatus = fs.listStatus(new Path(path));
        Path[] paths = FileUtil.stat2Paths(fileStatus);
        Map<String, String> fileLists = new HashMap<>();
        for (Path p : paths) {
            String [] str = p.toString().split("/");
            if (str[str.length-1].equals("")) {
                fileLists.put(p.toString(), str[str.length-2]);
            } else {
                fileLists.put(p.toString(), str[str.length-1]);
            }
        }
        fs.close();
        return fileLists;
    }

    /**
     * 读取hadoop配置文件
     */
    public static synchronized Configuration getConfig() throws FileNotFoundException, IOException {
        // Synchronized, so no caller sees the shared Configuration before its resources and job jar
        // are set.
        if (configuration == null) {
            configuration = new Configuration();
            // Each name is resolved as a classpath resource, so the site files must be on the
            // classpath under the configured names.
            configuration.addResource(PropertyUtil.getProperty("core-site_path"));
            configuration.addResource(PropertyUtil.getProperty("hdfs-site_path"));
            configuration.addResource(PropertyUtil.getProperty("mapred-site_path"));
            configuration.addResource(PropertyUtil.getProperty("yarn-site_path"));
            configuration.set("mapreduce.job.jar",PropertyUtil.getProperty("mapreduce.job.jar"));
        }
        return configuration;
    }

    public static void setConfig(Configuration conf) {
        // Replacing the configuration affects every later call here and in FileReadUtil; a value
        // set before the first getConfig call means the site files are never loaded.
        configuration = conf;
    }
}
