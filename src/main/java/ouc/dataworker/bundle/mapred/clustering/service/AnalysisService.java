/*
 * Assigns a point to its nearest cluster center and converts points between comma-separated text
 * and lists of doubles, and between min-max normalized and raw values. Per-dimension minimum and
 * maximum come from an HDFS text file read by readMinMax, which normalize, denormalize and
 * getCenterPointsInfo each re-read on every call. getCenterPointsInfo reads the centers file,
 * denormalizes each center and formats it back to text under the key "point". predict then parses
 * those same "point" strings, so its input list is expected in that shape. Distances are plain
 * Euclidean, and points whose dimension counts differ yield no distance.
 */
package ouc.dataworker.bundle.mapred.clustering.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.springframework.stereotype.Service;

import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;

/**
 * 数据分析服务：
 *  1 读取中心点与新点，predict方法进行运算处理
 *  2 返回预测结果
 */
@Service
public class AnalysisService {

    /**
     * 数据分析接口
     * @param points 中心点信息列表
     * @param point 待预测点字符串
     * @return 距离最近的中心点信息
     */
    public Map<String, String> predict(List<Map<String,String>> points, String point) throws IOException {
        // The new point is parsed with the same comma rules as the centers; a non-numeric element
        // makes Double.valueOf throw NumberFormatException out of the method.
        List<Double> pointToPredict = pointStringToList(point);
        List<List<Double>> centerPoints = new ArrayList<List<Double>>();// 中心点集合
        Map<String,String> result = new HashMap<>();
        Double minDistance=0.0,distance=0.0;
        System.out.println("pointToPredict.toString():"+pointToPredict.toString());
        for (Map<String,String> map:points)
        {
            // Every center map must carry a "point" entry; a missing one is null and fails inside
            // pointStringToList's split.
            String pointStr = map.get("point");
            System.out.println(" String pointStr = map.get(\"point\");"+pointStr);
            centerPoints.add(pointStringToList(pointStr));
        }
        System.out.println(" centerPoints Str"+centerPoints.toString()+centerPoints);
        // 用第一个中心点算出距离当成最小值，之后值均与该距离比较，最小值与对应类别ID始终维持在循环最外面

        for (int i = 0; i < centerPoints.size(); i ++) {
            // The distance is null when the two points differ in dimension count; no prediction is
            // made then.
            distance = calcEuclideanDistance(centerPoints.get(i), pointToPredict);
            if (distance==null)
            {
                return null;
            }
            // The first center seeds the minimum, so no sentinel distance is needed; with an empty
            // list the loop never runs and the empty HashMap created above is returned.
            if (i == 0) {
                minDistance = distance;
                result = points.get(0);
            }
            else {
                // Strict less-than keeps the earlier center on ties. Example: centers "0,0" and
                // "3,4" with point "3,3" give distances of about 4.243 and 1.0, so the second map
                // is returned.
                if (distance<minDistance) {
                    minDistance= distance;
                    // The returned map is the caller's own element of points rather than a new
                    // map, so changes to it show up in that list.
                    result = points.get(i);
                }
            }
        }

        return result;
    }

    /**
     * 字符风点集转列表
     * @param point 点集字符串
     * @return
     */
    public List<Double> pointStringToList(String point) {
        // String.split drops trailing empty strings and the isEmpty check drops inner ones, so
        // "1,,2," parses to [1.0, 2.0].
        String[] numbers = point.split(",");
        List<Double> result = new ArrayList<Double>();
        for (String ele: numbers) {
            if (!ele.isEmpty())
                result.add(Double.valueOf(ele));
        }
        return result;
    }

    /**
     * 列表转字符
     * @param point 点列表
     * @return 字符串
     */
    public String pointListToString(List<Double> point) {
        // Locale.ROOT fixes the decimal separator to a dot, so the text parses back with
        // pointStringToList whatever the server locale is.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
        nf.setMaximumFractionDigits(4);
        // UP rounds away from zero at the fourth decimal: 1.23441 becomes "1.2345" and -1.23441
        // becomes "-1.2345", while 0.5 stays "0.5". Grouping is off, so 12345.0 prints as "12345"
        // with no separator that the comma split would cut apart.
        nf.setRoundingMode(RoundingMode.UP);
        nf.setGroupingUsed(false);
        String text="";
        for(int i = 0; i < point.size(); i ++) {
            text += nf.format(point.get(i));
            if (i < point.size()-1) text += ",";
        }
        return text;
    }


    /**
     * 计算欧式距离
     * @param point1
     * @param point2
     * @return
     */
    public Double calcEuclideanDistance(List<Double> point1, List<Double> point2) {
        // Example: [0,0] and [3,4] give sqrt(9 + 16) = 5.0; two empty lists give 0.0.
        if (point1.size() != point2.size()) {
            return null;
        }
        Double sum = 0.0;
        for (int i = 0; i < point1.size(); i ++) {
            sum += Math.pow(point1.get(i) - point2.get(i), 2.0);
        }
        return Math.sqrt(sum);
    }

    /**
     * 点集归一化
     * @param point 归一化前点集
     * @param minMaxPath 最大值最小值文件路径
     * @return 归一化后点集
     */
    public List<Double> normalize(List<Double> point, Path minMaxPath) throws IOException {
        List<Double> result = new ArrayList<Double>();
        Map<String, Map<Integer, Double>> minMax = readMinMax(minMaxPath);
        Map<Integer, Double> min = minMax.get("min");
        Map<Integer, Double> max = minMax.get("max");
        for (int i = 0; i < point.size(); i ++) {
            // Min-max scaling by dimension index: with min 2, max 6 and value 5 the result is (5 -
            // 2) / 4 = 0.75. The maps must hold every index of the point, since a missing key
            // unboxes null and throws NullPointerException.
            Double num = (point.get(i) - min.get(i)) / (max.get(i) - min.get(i));
            result.add(num);
        }
        return result;
    }


    /**
     * 点集反归一化
     * @param point 反归一化前点集
     * @param minMaxPath 最大值最小值文件路径
     * @return 点集
     */
    public List<Double> denormalize(List<Double> point, Path minMaxPath) throws IOException {
        List<Double> result = new ArrayList<Double>();
        Map<String, Map<Integer, Double>> minMax = readMinMax(minMaxPath);
        Map<Integer, Double> min = minMax.get("min");
        Map<Integer, Double> max = minMax.get("max");
        for (int i = 0; i < point.size(); i ++) {
            // Inverse of normalize: 0.75 with min 2 and max 6 gives 0.75 * 4 + 2 = 5.0.
            Double num = point.get(i) * (max.get(i) - min.get(i)) + min.get(i);
            result.add(num);
        }
        return result;
    }


    /**
     * 读取各个维度最大值和最小值
     * @param minMaxPath 最大值和最小值文件路径
     * @return 最大值和最小值map
     */
    public Map<String, Map<Integer, Double>> readMinMax(Path minMaxPath) throws IOException {
        Map<String, Map<Integer, Double>> map = new HashMap<String, Map<Integer, Double>>();
        Map<Integer, Double> min = new HashMap<Integer, Double>();
        Map<Integer, Double> max = new HashMap<Integer, Double>();

        try {
            FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
            // When the file is absent, no lines are read and both maps come back empty; the
            // FileSystem instance is closed on both branches.
            if (fs.exists(minMaxPath)) {

                FSDataInputStream is = null;
                is = fs.open(minMaxPath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                // Each line holds "index min max" separated by single spaces, so "0 2.0 6.0" puts
                // min 2.0 and max 6.0 under dimension 0. Reading stops at the first empty line,
                // and the line after it is read and discarded.
                String line = reader.readLine();
                while (line != null) {
                    if (line.equals("")) {
                        reader.readLine();// 把最小值最大值分隔符读进去
                        break;
                    }
                    String[] parts = line.split(" ");
                    min.put(Integer.parseInt(parts[0]), Double.parseDouble(parts[1]));
                    max.put(Integer.parseInt(parts[0]), Double.parseDouble(parts[2]));
                    line = reader.readLine();
                }
                is.close();
                fs.close();
            }
            else {
                fs.close();
            }
        } catch (Exception e) {
            // Any failure, including a malformed line, is only printed; the maps keep whatever was
            // parsed before it and are still returned.
            e.printStackTrace();
        }
        map.put("min", min);
        map.put("max", max);
        return map;
    }


    /**
     * 获取各个中心点信息
     * @param labelsPath
     * @return
     */
    public List<Map<String, String>> getCenterPointsInfo(Path labelsPath, Path minMaxPath) throws IOException {
        List<Map<String, String>> centerPoints = new ArrayList<Map<String, String>>();

        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());

        // Returns null rather than an empty list when the centers file does not exist; the min-max
        // file is read only after this check.
        if (fs.exists(labelsPath)) {
            Map<String, Map<Integer, Double>> minMax = readMinMax(minMaxPath);
            Map<Integer, Double> min = minMax.get("min");
            Map<Integer, Double> max = minMax.get("max");

            FSDataInputStream is = null;
            is = fs.open(labelsPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            line = reader.readLine();
            // Each line is "pointNum vector" or "pointNum label words... vector", split on single
            // spaces; reading stops at the end of the file or at the first empty line.
            while (line != null && !line.equals("")) {
                Map<String, String> pointMap = new HashMap<String, String>();
                String[] parts = line.split(" ");
                if (parts.length == 2) {
                    pointMap.put("pointNum", parts[0]);
                    pointMap.put("labelName", "");
                    // The first and last characters of the vector token are cut off before the
                    // comma split; with two parts, parts.length-1 is 1, so both indexes name the
                    // same token.
                    List<Double> point = pointStringToList(parts[1].substring(1, parts[parts.length-1].length()-1));
                    List<Double> pointDenormalized = new ArrayList<Double>();
                    // 如果该值已归一化，则反归一化
                    for (int i = 0; i < point.size(); i ++) {
                        // Same formula as denormalize, but it uses the min-max maps read once for
                        // the whole file instead of once per point.
                        Double num = point.get(i) * (max.get(i) - min.get(i)) + min.get(i);
                        pointDenormalized.add(num);
                    }
                    // Values are rounded to four decimals by pointListToString, so a later predict
                    // compares against these rounded coordinates.
                    String pointStr = pointListToString(pointDenormalized);
                    pointMap.put("point", pointStr);
                    centerPoints.add(pointMap);
                }
                else{
                    String labelStr = "";
                    // Label words are joined again with single spaces, so "a b" stays "a b".
                    for (int i = 1; i < parts.length-1; i ++) {
                        labelStr += (i > 1 ? " " : "") + parts[i];
                    }
                    pointMap.put("pointNum", parts[0]);
                    pointMap.put("labelName", labelStr);
                    // The vector is always the last token, and every token between the number and
                    // the vector belongs to the label.
                    int pointPos = parts.length - 1;
                    List<Double> point = pointStringToList(parts[pointPos].substring(1, parts[pointPos].length()-1));
                    List<Double> pointDenormalized = new ArrayList<Double>();
                    // 如果该值已归一化，则反归一化
                    for (int i = 0; i < point.size(); i ++) {
                        Double num = point.get(i) * (max.get(i) - min.get(i)) + min.get(i);
                        pointDenormalized.add(num);
                    }
                    String pointStr = pointListToString(pointDenormalized);
                    pointMap.put("point", pointStr);
                    centerPoints.add(pointMap);
                }
                line = reader.readLine();
            }
            is.close();
            fs.close();
            return centerPoints;
        }
        else {
            fs.close();
            return null;
        }

    }

}
