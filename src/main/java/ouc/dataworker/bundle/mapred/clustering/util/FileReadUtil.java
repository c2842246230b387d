/*
 * Reads clustering inputs and results from HDFS. getMetaValuePath decides where the value data and
 * optional metadata live under an input path. getMeta turns the metadata file, or a column count
 * when there is none, into an ordered list of name and index entries. readVisualizationFile parses
 * a comma-separated result file into category values and data points. Each method opens its own
 * FileSystem from HDFSUtil's shared configuration and closes it before returning.
 */
package ouc.dataworker.bundle.mapred.clustering.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * 文件读取
 */

public class FileReadUtil {

    /**
     * 给定路径，获得计算输入路径和全局数据属性（元数据）的输入路径
     */
    public static Map<String, String> getMetaValuePath(String inputPath) throws IOException {
        
        Map<String, String> map = new HashMap<>();
        // The suffixes from config.properties are appended to inputPath as plain strings, with no
        // separator added between them.
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
        String valuePath = PropertyUtil.getProperty("value_path");
        String metaPath = PropertyUtil.getProperty("meta_path");
        // If the path with the value suffix is missing, inputPath itself is taken as the value
        // data.
        if (fs.exists(new Path(inputPath + valuePath))) {
            map.put("valuePath", inputPath + valuePath);
        } else {
            map.put("valuePath", inputPath);
        }
        if (fs.exists(new Path(inputPath + metaPath))) {
            map.put("metaPath", inputPath + metaPath);
        } else {
            // A null metaPath is what getMeta treats as having no metadata file, sending it to the
            // numbered-column fallback.
            map.put("metaPath", null);
        }
        fs.close();
        return map;
    }

    /** 
     * 读取元数据
     */
    public static List<Map<String, Object>> getMeta (String metaPath, int metaSize)
            throws IOException{
        
        List<Map<String, Object>> meta = new ArrayList<>();
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
        // Entry 0 is always the cluster label column, so real attributes start at index 1.
        Map<String, Object> cluster = new HashMap<>();
        cluster.put("name", "聚类类别");
        cluster.put("index", 0);
        meta.add(cluster);
        if (metaPath != null && fs.exists(new Path(metaPath))) {
            FSDataInputStream is = null;
            is = fs.open(new Path(metaPath));
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader reader = new BufferedReader(isr);
            String line = "";
            line = reader.readLine();
            System.out.println(line);
            int i = 0;
            // Reading stops at end of file or at the first empty line, and each line contributes
            // only its first space-separated token; for example the lines "age x" and "income y"
            // give age at index 1 and income at index 2.
            while (line != null && !line.equals("")) {
                Map<String, Object> map = new HashMap<>();
                String[] str = line.split(" ");
                map.put("name", str[0]);
                map.put("index", i+1);
                line = reader.readLine();
                i++;
                meta.add(map);
                System.out.println(str[0]);
            }
            is.close();
            fs.close();
        } else {
            fs.close();
            // Without metadata the columns are named by number: metaSize 3 adds the names 1, 2 and
            // 3 (as Integers, not Strings) with matching indexes, and metaSize 0 leaves only the
            // cluster entry.
            for (int i = 0; i < metaSize; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", i+1);
                map.put("index", i+1);
                meta.add(map);
            }
        }
        return meta;
    }


    /** 
     * 读取可视化 file
     */
    public static Map<String, Object> readVisualizationFile(String filePath) throws IOException {

        Map<String, Object> map = new HashMap<>();
        FSDataInputStream is = null;
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
        is = fs.open(new Path(filePath));
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        List<Double> categories = new ArrayList<>();
        // The first line must exist and hold the comma-separated category values. Every later
        // line, up to end of file or a blank line, is one point; for example "1.5,2.0" becomes
        // [1.5, 2.0]. Any non-numeric token throws NumberFormatException.
        String line = reader.readLine();
        String[] centerArr = line.split(",");
        for (int i = 0; i < centerArr.length; i++) {
            categories.add(Double.parseDouble(centerArr[i]));
        }
        List<List<Double>> allPoints = new ArrayList<>();


        line = reader.readLine();


        while (line != null && !line.equals("")) {
            List<Double> point = new ArrayList<>();
            String[] pointArr = line.split(",");
            for (int i = 0; i < pointArr.length; i++) {
                point.add(Double.parseDouble(pointArr[i]));
            }
            allPoints.add(point);
            line = reader.readLine();
        }
        is.close();
        fs.close();

        System.out.println(categories);
        System.out.println(allPoints);


        // Callers read the results under the keys categories and dataPoints.
        map.put("categories", categories);
        map.put("dataPoints", allPoints);
        return map;
    }
}
