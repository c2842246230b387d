/*
 * Copies cluster assignments from the k-means clusteredPoints sequence files into a per-task
 * database table. Every file in that directory except the _SUCCESS marker is iterated. Each
 * record's IntWritable key becomes the label id, and the name of its NamedVector becomes the
 * primary key. After createTable has run for the task, rows go to dataLabelsMapper.insertBatch in
 * batches.
 */
package ouc.dataworker.bundle.mapred.clustering.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirIterable;
import org.apache.mahout.math.NamedVector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ouc.dataworker.bundle.mapred.clustering.mapper.DataLabelsMapper;
import ouc.dataworker.bundle.mapred.clustering.pojo.DataLabels;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;

/**
 * 该类主要用于解析kmeans算法迭代结束得出的原始预处理数据点的归属关系
 */
@Service
public class ClusterDataDumperService {
    /**
     * Injected by Spring; table creation and batch inserts are both keyed by taskId.
     */
    @Autowired
    DataLabelsMapper dataLabelsMapper;
    /**
     *
     * @param output  kmeans输出目录的父目录
     */
    public void run(String output,int taskId) throws Exception {
        // With 250 records in one file the inserts carry 100, 100 and then 50 rows; the counter
        // and list restart for each file.
        final int maxBatchNum=100;
        // The table is created before any file is listed, so it exists even when no records
        // follow.
        dataLabelsMapper.createTable(taskId);
        // output is the parent of the k-means output, so files are looked up under
        // output/clusteredPoints.
        String clusteredPointsPath=output+"/"+"clusteredPoints";
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
        List<String> pointsFilePath=new ArrayList<String>();
        // 1、列出聚类结果目录下的数据文件，跳过_SUCCESS标记
        FileStatus[] listFileStatus=fs.listStatus(new Path(clusteredPointsPath));
        for(FileStatus fileStatus:listFileStatus){
            String fullPath=fileStatus.getPath().toString();
            if(!fullPath.endsWith("_SUCCESS")){
                pointsFilePath.add(fullPath);
            }
        }
     // 2、获取要解析数据的路径
        for(int i=0;i<pointsFilePath.size();i++) {
            long count = 0;
            List<DataLabels> dataToWrite = new ArrayList<DataLabels>();
            // 读取解析初始数据点所在文件
            SequenceFileDirIterable<IntWritable, WeightedPropertyVectorWritable> pointsIterable = new SequenceFileDirIterable<IntWritable, WeightedPropertyVectorWritable>(new Path(pointsFilePath.get(i)), PathType.GLOB, HDFSUtil.getConfig());
            // 3 遍历文件内数据，获取数据的类属ID，以及对应原始数据文件的主键ID
            for (Pair<IntWritable, WeightedPropertyVectorWritable> pair : pointsIterable) {
                String clusterId = pair.getFirst().toString();
                System.out.println("toformatstring" + pair.getSecond().getVector().asFormatString());
                System.out.println("tostring" + pair.getSecond().getVector().toString());
                System.out.println("getvector" + pair.getSecond().getVector());
                // The cast requires each value vector to be a NamedVector; any other vector throws
                // ClassCastException and stops the run, while batches sent before it stay
                // inserted.
                String primaryKey = ((NamedVector) pair.getSecond().getVector()).getName();
                System.out.println("primaryKey"+ primaryKey);
                // 4 将相关数据加入写入集合
                DataLabels dataLabels = new DataLabels();
                dataLabels.setPrimaryKey(primaryKey);
                dataLabels.setLabelsId(clusterId);
                dataToWrite.add(dataLabels);
                count++;
                // 5 定期写入到数据库，并清空相关集合
                if (count >= maxBatchNum) {
                    dataLabelsMapper.insertBatch(dataToWrite,taskId);
                    dataToWrite = new ArrayList<DataLabels>();
                    count = 0;
                }
            }
            // Flushes the partial last batch, so records beyond the last full hundred of each file
            // are also written.
            if (count > 0) {
                dataLabelsMapper.insertBatch(dataToWrite,taskId);
            }
        }
        fs.close();
    }



}
