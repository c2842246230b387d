/*
 * Returns one page of clustered rows from an HDFS directory, optionally limited to one cluster,
 * together with the row total. The lineNum file supplies the total: either its first line, or the
 * count on the "cluster,count" line of the requested cluster. part-m-00000 supplies the rows, and
 * the first comma field of each row is its cluster id. Each row is mapped to the meta column names
 * by position. The page is returned under "aaData" and the totals under "iTotalRecords" and
 * "iTotalDisplayRecords".
 */
package ouc.dataworker.bundle.mapred.clustering.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.springframework.stereotype.Service;

import ouc.dataworker.bundle.mapred.clustering.util.FileReadUtil;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;

/**
 * 查看服务:
 *  分页读取聚类后带类别标签的数据，可按类别过滤
 */
@Service
public class SearchService {
    /**
     * lineIndex is the 1-based position of the first row to return among rows that pass the
     * filter; a null clusterNum means no filter.
     */
    public Map<String, Object> readLabeledData(String labeledDataPath, long lineIndex, int pageSize, String metaPath, String clusterNum) throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> labeledData = new ArrayList<Map<String, Object>>();
        // Column names are taken by index from the "name" entry of each meta map, so the meta
        // order must follow the field order of the data lines.
        List<Map<String, Object>> meta = FileReadUtil.getMeta(metaPath,0);
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());

        FSDataInputStream is = null;
        try {
            // A missing lineNum file only leaves the two total keys out of the map.
            if (fs.exists(new Path(labeledDataPath+"/lineNum"))) {
                is = fs.open(new Path(labeledDataPath+"/lineNum"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                line = reader.readLine();
                while (line != null && !line.equals("")) {
                    // Without a filter the first line is the total. With a filter, lines are
                    // scanned until the cluster id before the first comma matches, and the count
                    // after that comma is used.
                    if(clusterNum==null) {
                        map.put("iTotalRecords", line);
                        map.put("iTotalDisplayRecords", line);
                        break;
                    }else {
                        if (line.split(",")[0].equals(clusterNum)) {
                            map.put("iTotalRecords", line.split(",")[1]);
                            map.put("iTotalDisplayRecords", line.split(",")[1]);
                            break;
                        }
                    }
                    line=reader.readLine();
                }
                is.close();
            }
            if(fs.exists(new Path(labeledDataPath+"/part-m-00000"))) {
                is = fs.open(new Path(labeledDataPath + "/part-m-00000"));
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                line = reader.readLine();
                int linePos = 1;
                int readCount = 1;
                while (line != null && !line.equals("")) {
                    // 如果当前行未到目标行 行号指示器自增
                    if (linePos < lineIndex) {
                        // Skipping counts only rows that pass the filter: with lineIndex 11 and a
                        // cluster filter, lines are read until ten matching rows have gone by, so
                        // the page starts at the eleventh match.
                        if (clusterNum == null) {
                            linePos++;
                        } else if (line.split(",")[0].equals(clusterNum)) {
                            linePos++;
                        }
                        line = reader.readLine();
                    } else {
                        // 读出的行数超出一页数据量则退出
                        if (readCount > pageSize) {
                            // readCount starts at 1, so pageSize rows are collected before this
                            // break, or fewer if the file ends or an empty line comes first.
                            break;
                        } else {
                            if (clusterNum == null) {
                                // 获取各个维度的数据，重新封装为键值对,若不是则继续读
                                String[] parts = line.split(",");
                                Map<String, Object> lineData = new LinkedHashMap<String, Object>();
                                for (int i = 0; i < parts.length; i++) {
                                    // meta里是原始的维度名 parts里是各个维度的值
                                    lineData.put((String) meta.get(i).get("name"), parts[i]);
                                }
                                labeledData.add(lineData);
                                line = reader.readLine();
                                readCount++;
                            } else {
                                if (line.split(",")[0].equals(clusterNum)) {
                                    String[] parts = line.split(",");
                                    Map<String, Object> lineData = new LinkedHashMap<String, Object>();
                                    for (int i = 0; i < parts.length; i++) {
                                        // meta里是原始的维度名 parts里是各个维度的值
                                        lineData.put((String) meta.get(i).get("name"), parts[i]);
                                    }
                                    labeledData.add(lineData);
                                    line = reader.readLine();
                                    readCount++;
                                } else {
                                    // Rows inside the page that belong to another cluster are read
                                    // past without being counted.
                                    line = reader.readLine();
                                }
                            }
                        }
                    }
                }
                map.put("aaData", labeledData);
            }
            // When the data file is absent, is is null here (or the lineNum stream, already closed),
            // and the resulting exception is only printed.
            is.close();
        } catch(Exception e) {
            // Every exception is only printed and the partly filled map is still returned, while
            // the finally block closes the file system in every case.
            e.printStackTrace();
        } finally {
            fs.close();
        }
        return map;
    }
}
