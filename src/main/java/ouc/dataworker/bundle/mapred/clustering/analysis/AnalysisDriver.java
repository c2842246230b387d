/*
 * Runs one Hadoop MapReduce job over clustered points that computes the min, max, sum and count of
 * values for every cluster and vector dimension. main clears the analysis output folders under the
 * run folder given in args[0]. It then sets the job to read sequence files from clusteredPoints
 * and write text to analysis/minMaxSumCount through a single reducer, and blocks until the job
 * ends. The mapper emits one "clusterId_dimension" record per dimension, and the reducer folds all
 * records for a key into one space-separated line.
 */
package ouc.dataworker.bundle.mapred.clustering.analysis;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.math.Vector;

import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

public class AnalysisDriver {

    public static void main(String[] args) throws Exception {

        // args[1] is used only to build the job name from the configured prefix, while args[0] is
        // the run folder that holds clusteredPoints.
        String folderName = args[1];
        //输入路径
        Path inputPath = new Path(args[0] + "/clusteredPoints");
        //第一个MapReduce输出路径
        Path outputPathMinMax = new Path(args[0] + "/analysis/minMaxSumCount");
        //第二个MapReduce输出路径
        Path outputPathResult = new Path(args[0] + "/analysis/standardDeviation");

        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());

        // Old output folders are removed first because FileOutputFormat rejects an output
        // directory that already exists.
        if (fs.exists(outputPathMinMax)) HDFSUtil.rmr(outputPathMinMax.toString());
        if(fs.exists(outputPathResult)) HDFSUtil.rmr(outputPathResult.toString());
        fs.close();

        String jobName = PropertyUtil.getProperty("jobprefix_ana") + folderName;
        // 设置Job配置信息
        Configuration conf = HDFSUtil.getConfig();
        Job job1 = Job.getInstance(conf, jobName);
        job1.setJarByClass(AnalysisDriver.class);
        // 1 设置输入格式
        job1.setInputFormatClass(SequenceFileInputFormat.class);
        // 2 设置输出键值类型
        job1.setOutputKeyClass(Text.class);
        job1.setOutputValueClass(Text.class);

        //指定普通文本文件的输出
        job1.setOutputFormatClass(TextOutputFormat.class);

        job1.setMapperClass(AnalysisFindMinMaxMapper.class);
        job1.setReducerClass(AnalysisFindMinMaxReducer.class);
        // One reducer yields a single part-r-00000 file, which is the exact file name
        // AnalysisController reads.
        job1.setNumReduceTasks(1);
        // 3 设置输入数据来源
        FileInputFormat.addInputPath(job1, inputPath);
        FileOutputFormat.setOutputPath(job1, outputPathMinMax);

        // 等待作业完成
        boolean succeeded1 = job1.waitForCompletion(true);
        // Turns a false result from waitForCompletion into an exception so the caller cannot miss
        // a failed job.
        if (!succeeded1) {
            throw new IllegalStateException("Job failed!");
        }

    }

    /**
     * MapReduce1——Mapper
     */
    public static class AnalysisFindMinMaxMapper extends Mapper<IntWritable, WeightedPropertyVectorWritable,
            Text, Text>{

        @Override
        protected void map(IntWritable key, WeightedPropertyVectorWritable vw, Context context)
                throws
                IOException,
                InterruptedException {

            // The key is the cluster id the point was assigned to; only the vector is used, and
            // the weight and properties are ignored.
            Vector vector = vw.getVector();

            //key为聚类中心id加上向量维度的标识，value为向量在该维度上的值加上数量，形成一个数字字符串
            for (int i = 0; i < vector.size(); i ++) {
                // For cluster 7 and vector (0.5, 0.25) this emits "7_0" → "0.5 1" and "7_1" →
                // "0.25 1", where the trailing 1 is the count of one point.
                context.write(new Text(key + "_" + i), new Text(vector.get(i) + " " + 1));
            }

        }
    }

    /**
     * MapReduce1——Reducer
     */
    public static class AnalysisFindMinMaxReducer extends Reducer<Text, Text, Text, Text>{
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws
                IOException,
                InterruptedException {

            //reduce中将会包含map中该key对应的所有value值
            Iterator<Text> iterator = values.iterator();

            // min, max and sum are seeded from the first value. Each later value adds 1 to the
            // count no matter what its second field holds. For values 0.5, 0.25 and 0.75 the
            // result is min 0.25, max 0.75, sum 1.5 and count 3.
            if(iterator.hasNext()){
                String[] value = iterator.next().toString().split(" ");
                double oldValue = Double.parseDouble(value[0]);
                double min = oldValue, max = oldValue,sum = oldValue;
                int num = Integer.parseInt(value[1]);
                while(iterator.hasNext()){
                    String[] nextValue = iterator.next().toString().split(" ");
                    double newValue = Double.parseDouble(nextValue[0]);
                    if(newValue < min) min = newValue;
                    if(newValue > max) max = newValue;
                    sum += newValue;
                    num += 1;
                }

                // The cluster id is an int, so it contains no underscore, and splitting on "_"
                // returns exactly the id and the dimension index.
                String pointId = key.toString().split("_")[0];
                String index = key.toString().split("_")[1];
                // With a null key, TextOutputFormat writes only the value. Each line is therefore
                // "7 0 0.25 0.75 1.5 3", and readers parse it by position.
                context.write(null, new Text(pointId + " " + index + " " + min + " " + max + " " + sum + " " +num));
            }

        }
    }

}
