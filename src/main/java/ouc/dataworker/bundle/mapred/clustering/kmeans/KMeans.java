/*
 * Runs the whole k-means pipeline as a chain of Hadoop jobs that all write under one output
 * directory. The path runs normalization, then a map-only job that turns normalized lines into
 * named vectors, then k random seed clusters, then one CIMapper/CIReducer job per iteration, then
 * classification of every vector, two text files built from the results, and finally the analysis
 * driver. Each iteration hands its output to the next through priorPath, and the last one is
 * renamed with the final suffix so classification can find it. A failed job throws and ends the
 * run. An _STOP file ends it quietly at the next check, and steps already done keep their output.
 */
package ouc.dataworker.bundle.mapred.clustering.kmeans;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.clustering.classify.ClusterClassificationConfigKeys;
import org.apache.mahout.clustering.classify.ClusterClassificationMapper;
import org.apache.mahout.clustering.classify.ClusterClassifier;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.clustering.iterator.CIMapper;
import org.apache.mahout.clustering.iterator.CIReducer;
import org.apache.mahout.clustering.iterator.ClusterIterator;
import org.apache.mahout.clustering.iterator.ClusterWritable;
import org.apache.mahout.clustering.iterator.ClusteringPolicy;
import org.apache.mahout.clustering.iterator.KMeansClusteringPolicy;
import org.apache.mahout.clustering.kmeans.RandomSeedGenerator;
import org.apache.mahout.common.ClassUtils;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.distance.DistanceMeasure;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirIterable;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirValueIterable;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileValueIterable;
import org.apache.mahout.math.DenseVector;
import org.apache.mahout.math.NamedVector;
import org.apache.mahout.math.Vector;
import org.apache.mahout.math.VectorWritable;

import ouc.dataworker.bundle.mapred.clustering.analysis.AnalysisDriver;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

/**
 * K-means 聚类的完整流程：归一化、向量化、随机初始中心、k-means 迭代、数据点分类、
 * 中心点文件 labels、可视化文件 visualize/points、聚类分析。
 * args: 数据路径、输出目录、k、距离度量类名、收敛误差、最大迭代次数、分类阈值、文件系统地址、
 * 文件夹名（taskId_runTimes，用作 job 名后缀）、任务号。
 * 每一步之前若输出目录下有 _STOP 文件（停止信号），则不再运行后面的步骤。
 */
public class KMeans {
	public static void main(String[] args) throws Exception {
        // Only the normalization step reads args[0]. Every later step reads what earlier steps
        // wrote under outputPath.
        Path outputPath = new Path(args[1]);
        int k = Integer.parseInt(args[2]);
        DistanceMeasure measure = ClassUtils.instantiateAs(args[3], DistanceMeasure.class);
        double convergenceDelta = Double.parseDouble(args[4]);
        int maxIterations = Integer.parseInt(args[5]);
        float classificationThreshold = Float.parseFloat(args[6]);
        String folderName = args[8];

        Configuration conf = HDFSUtil.getConfig();
        // This file system is used only to look for the stop file and to rename the final
        // clusters. The other file writes go through HDFSUtil and the job configuration.
        FileSystem fs = FileSystem.get(URI.create(args[7]), conf);
        Path stopFile = new Path(outputPath, "_STOP");
        Path vectorsPath = new Path(outputPath, "vectors");
        Path clusteredPointsPath = new Path(outputPath, "clusteredPoints");

        // 1 归一化：minMax 与 normalizedData
        if (fs.exists(stopFile)) return;
        NormalizationDriver.main(new String[] { args[0], args[1], folderName });

        // 2 归一化数据转为以主键命名的向量
        if (fs.exists(stopFile)) return;
        // The job name is the configured prefix plus folderName. KMeansTest builds iteration and
        // classification job names the same way when it checks progress, so changing the pattern
        // changes what progress can match.
        Job seqJob = Job.getInstance(conf, PropertyUtil.getProperty("jobprefix_seq") + folderName);
        seqJob.setJarByClass(KMeans.class);
        seqJob.setInputFormatClass(TextInputFormat.class);
        seqJob.setOutputKeyClass(Text.class);
        seqJob.setOutputValueClass(VectorWritable.class);
        seqJob.setOutputFormatClass(SequenceFileOutputFormat.class);
        seqJob.setMapperClass(VectorizeMapper.class);
        // With no reducers, vectors holds map output only: Text primary key to VectorWritable,
        // stored as sequence files.
        seqJob.setNumReduceTasks(0);
        FileInputFormat.addInputPath(seqJob, new Path(outputPath, "normalizedData"));
        FileOutputFormat.setOutputPath(seqJob, vectorsPath);
        waitForCompletion(seqJob);

        // 3 随机选取 k 个向量作为初始聚类
        Path seedFile = RandomSeedGenerator.buildRandom(conf, vectorsPath, new Path(outputPath, "randomSeeds"), k, measure);
        List<Cluster> clusters = new ArrayList<Cluster>();
        for (ClusterWritable clusterWritable : new SequenceFileValueIterable<ClusterWritable>(seedFile, conf)) {
            clusters.add(clusterWritable.getValue());
        }
        ClusteringPolicy policy = new KMeansClusteringPolicy(convergenceDelta);
        Path priorPath = new Path(outputPath, Cluster.INITIAL_CLUSTERS_DIR);
        // The initial clusters and the k-means policy go together into the prior directory,
        // because each iteration job loads both from the path set under PRIOR_PATH_KEY.
        new ClusterClassifier(clusters, policy).writeToSeqFiles(priorPath);

        // 4 k-means 迭代，每次迭代一个 job（名字后加“_迭代序号”），所有聚类收敛后提前结束
        int iteration = 1;
        // If maxIterations is 0 or less, the loop never runs, and the seed clusters in the initial
        // directory become the final clusters.
        while (iteration <= maxIterations) {
            // A stop found here returns before the rename, so no directory with the final suffix
            // exists.
            if (fs.exists(stopFile)) return;
            Job job = Job.getInstance(conf, PropertyUtil.getProperty("jobprefix_bdc") + folderName + "_" + iteration);
            job.getConfiguration().set(ClusterIterator.PRIOR_PATH_KEY, priorPath.toString());
            job.setJarByClass(KMeans.class);
            job.setInputFormatClass(SequenceFileInputFormat.class);
            job.setMapOutputKeyClass(IntWritable.class);
            job.setMapOutputValueClass(ClusterWritable.class);
            job.setOutputKeyClass(IntWritable.class);
            job.setOutputValueClass(ClusterWritable.class);
            job.setOutputFormatClass(SequenceFileOutputFormat.class);
            job.setMapperClass(CIMapper.class);
            job.setReducerClass(CIReducer.class);
            Path clustersOut = new Path(outputPath, Cluster.CLUSTERS_DIR + iteration);
            FileInputFormat.addInputPath(job, vectorsPath);
            FileOutputFormat.setOutputPath(job, clustersOut);
            waitForCompletion(job);
            // The next iteration's prior path must hold the policy next to the clusters, as the
            // initial directory does, so it is written into every iteration output.
            ClusterClassifier.writePolicy(policy, clustersOut);
            priorPath = clustersOut;
            iteration++;
            // The check comes after iteration++, so iteration - 1 is the last iteration that ran.
            // With maxIterations 10 and convergence at iteration 4, the loop leaves with iteration
            // 5 and the final directory is CLUSTERS_DIR + 4 + FINAL_ITERATION_SUFFIX. Without
            // convergence it is CLUSTERS_DIR + 10 + that suffix.
            if (isConverged(clustersOut, conf)) {
                break;
            }
        }
        // 最后一次迭代的结果即最终聚类
        Path finalClustersPath = new Path(outputPath, Cluster.CLUSTERS_DIR + (iteration - 1) + Cluster.FINAL_ITERATION_SUFFIX);
        fs.rename(priorPath, finalClustersPath);

        // 5 将每个向量分到最终聚类中：clusteredPoints（聚类id -> 向量）
        if (fs.exists(stopFile)) return;
        Job cdJob = Job.getInstance(conf, PropertyUtil.getProperty("jobprefix_cd") + folderName);
        // CLUSTERS_IN is the whole output directory, not one iteration directory. The classifier
        // picks the clusters out of the directory that carries the final suffix, which is why the
        // rename must come first.
        cdJob.getConfiguration().set(ClusterClassificationConfigKeys.CLUSTERS_IN, outputPath.toString());
        // With EMIT_MOST_LIKELY set, each vector goes to its single most likely cluster. The
        // threshold is a floor on that likelihood, and a threshold of 0 keeps every vector.
        cdJob.getConfiguration().setFloat(ClusterClassificationConfigKeys.OUTLIER_REMOVAL_THRESHOLD, classificationThreshold);
        cdJob.getConfiguration().setBoolean(ClusterClassificationConfigKeys.EMIT_MOST_LIKELY, true);
        cdJob.setJarByClass(KMeans.class);
        cdJob.setInputFormatClass(SequenceFileInputFormat.class);
        cdJob.setOutputKeyClass(IntWritable.class);
        cdJob.setOutputValueClass(WeightedPropertyVectorWritable.class);
        cdJob.setOutputFormatClass(SequenceFileOutputFormat.class);
        cdJob.setMapperClass(ClusterClassificationMapper.class);
        cdJob.setNumReduceTasks(0);
        FileInputFormat.addInputPath(cdJob, vectorsPath);
        FileOutputFormat.setOutputPath(cdJob, clusteredPointsPath);
        waitForCompletion(cdJob);

        // 6 中心点文件 labels，每行“聚类id [c1,c2,...]”；可视化文件首行为各聚类id，之后每行“聚类id,v1,...,vn”
        if (fs.exists(stopFile)) return;
        StringBuilder labels = new StringBuilder();
        List<String> clusterIds = new ArrayList<String>();
        // Cluster ids come in the order the part files are read. The first line of
        // visualize/points keeps that same order.
        for (ClusterWritable clusterWritable : new SequenceFileDirValueIterable<ClusterWritable>(
                new Path(finalClustersPath, "part-*"), PathType.GLOB, conf)) {
            Cluster cluster = clusterWritable.getValue();
            clusterIds.add(String.valueOf(cluster.getId()));
            // A center at (0.1, 0.2) for cluster 3 gives the line "3 [0.1,0.2]". Centers are in
            // normalized units.
            labels.append(cluster.getId()).append(" [").append(vectorToString(cluster.getCenter())).append("]\n");
        }
        HDFSUtil.createFile(args[1] + "/labels", labels.toString());
        // The header line is the cluster ids joined by commas, such as "3,5". Each point line
        // after it starts with the id of the cluster the point was put in.
        StringBuilder points = new StringBuilder(String.join(",", clusterIds)).append("\n");
        for (Pair<IntWritable, WeightedPropertyVectorWritable> pair : new SequenceFileDirIterable<IntWritable, WeightedPropertyVectorWritable>(
                new Path(clusteredPointsPath, "part-*"), PathType.GLOB, conf)) {
            points.append(pair.getFirst().get()).append(",").append(vectorToString(pair.getSecond().getVector())).append("\n");
        }
        HDFSUtil.createFile(args[1] + "/visualize/points", points.toString());

        // 7 聚类分析：各聚类每个属性的最小值、最大值、和与数量
        if (fs.exists(stopFile)) return;
        // Analysis reads the run folder and writes per-cluster, per-attribute min, max, sum and
        // count.
        AnalysisDriver.main(new String[] { args[1], folderName });
	}

	private static void waitForCompletion(Job job) throws Exception {
        // Passing true prints job progress. On failure the exception ends main, so none of the
        // later steps or stop checks run.
        boolean succeeded = job.waitForCompletion(true);
        if (!succeeded) {
            throw new IllegalStateException("Job failed!");
        }
	}

	/*
	 * 一次迭代输出的所有聚类都已收敛
	 */
	private static boolean isConverged(Path clustersOut, Configuration conf) {
		// The check fails as soon as any cluster in any part file is not converged. If the glob
		// matches no files, the loop never runs and true is returned.
		for (ClusterWritable clusterWritable : new SequenceFileDirValueIterable<ClusterWritable>(
				new Path(clustersOut, "part-*"), PathType.GLOB, conf)) {
			if (!clusterWritable.getValue().isConverged()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * 向量各维的值，以逗号分隔、不含空格
	 */
	private static String vectorToString(Vector vector) {
		// Every index up to size() is written, zeros included, using Java's default double text.
		// (0.5, 0.0) gives "0.5,0.0", and an empty vector gives "".
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < vector.size(); i++) {
			if (i > 0) {
				text.append(",");
			}
			text.append(vector.get(i));
		}
		return text.toString();
	}

	/*
	 * 输入 key 为行数，values 为归一化后的一行：主键 + 空格分隔的数值
	 * 输出 key 为主键，value 为以主键命名的向量
	 */
	public static class VectorizeMapper extends Mapper<LongWritable, Text, Text, VectorWritable> {
		private static final Pattern SPACE = Pattern.compile(" ");

		@Override
		protected void map(LongWritable key, Text values, Context context) throws IOException, InterruptedException {
			// The split is on single spaces after trimming. "a1 0.5 0.25" gives key a1 and the
			// values 0.5 and 0.25. Two spaces in a row make an empty token, Double.parseDouble
			// throws on it, and the map task fails.
			String[] primaryKeyAndNumbers = SPACE.split(values.toString().trim());
			// 没有数值的行不参与聚类
			if (primaryKeyAndNumbers.length < 2) {
				return;
			}
			double[] numbers = new double[primaryKeyAndNumbers.length - 1];
			for (int i = 1; i < primaryKeyAndNumbers.length; i++) {
				numbers[i - 1] = Double.parseDouble(primaryKeyAndNumbers[i]);
			}
			String primaryKey = primaryKeyAndNumbers[0];
			// The vector carries the primary key as its name, so the classification output can
			// still be traced back to the data row.
			context.write(new Text(primaryKey), new VectorWritable(new NamedVector(new DenseVector(numbers), primaryKey)));
		}
	}
}
