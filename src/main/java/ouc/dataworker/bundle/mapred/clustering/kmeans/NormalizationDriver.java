/*
 * Min-max scales comma-separated numeric rows using two Hadoop jobs that run in order. The first
 * job maps each row to running per-column minima and maxima, and a single reducer folds them into
 * one "index min max" line per column under args[1]/minMax. The second job is map-only: it loads
 * that file in setup and rewrites each row as its key followed by every value scaled by its
 * column's range and rounded to two places, under args[1]/normalizedData. The file's location
 * reaches the second job through the MinMax.location configuration key.
 */
package ouc.dataworker.bundle.mapred.clustering.kmeans;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;

public class NormalizationDriver {
	public static void main(String[] args) throws Exception {
        // 初始化Path路径：输入文件路径、最值结果路径和归一化结果路径
        Path inputPath= new Path(args[0]);
        // Both output directories sit under args[1] and must not exist yet, because
        // FileOutputFormat rejects an existing output directory when a job is submitted.
        Path minMaxPath = new Path(args[1]+"/minMax");
        Path outputPath = new Path(args[1]+"/normalizedData");
        // 任务名称后缀
        String jobName = args[2];

        Configuration conf = HDFSUtil.getConfig();

        // 第一个MapReduce 用来归一化处理，求出每列数据的最大值和最小值
        Job job1 = Job.getInstance(conf, "FindMinMax" + jobName);
        job1.setJarByClass(NormalizationDriver.class);
        job1.setInputFormatClass(TextInputFormat.class);
        job1.setOutputKeyClass(Text.class);
        job1.setOutputValueClass(Text.class);
        job1.setOutputFormatClass(TextOutputFormat.class);
        job1.setMapperClass(FindMinMaxMapper.class);
        job1.setReducerClass(FindMinMaxReducer.class);
        // One reducer puts every column's result into the single file part-r-00000, which is the
        // only file the second job reads.
        job1.setNumReduceTasks(1);

        FileInputFormat.addInputPath(job1, inputPath);
        FileOutputFormat.setOutputPath(job1, minMaxPath);
        
        // This must be set before job2 is created, because Job.getInstance copies the
        // configuration it is given; job1 already holds its own copy and never sees this key.
        conf.set("MinMax.location", minMaxPath.toString()+"/part-r-00000");
        
        // 第二个MapReduce 只有Mapper，进行归一化计算
        Job job2 = Job.getInstance(conf, "Normalization" + jobName);
        job2.setJarByClass(NormalizationDriver.class);
        job2.setInputFormatClass(TextInputFormat.class);
        job2.setOutputKeyClass(Text.class);
        job2.setOutputValueClass(Text.class);
        job2.setOutputFormatClass(TextOutputFormat.class);
        job2.setMapperClass(NormalizationMapper.class);
        job2.setNumReduceTasks(0);
        FileInputFormat.addInputPath(job2, inputPath);
        FileOutputFormat.setOutputPath(job2, outputPath);
        
        // Both jobs are configured up front but run strictly in order, because job2's mappers load
        // job1's output in setup.
        boolean succeeded = job1.waitForCompletion(true);
        if (!succeeded) {
            throw new IllegalStateException("Job failed!");
        }
        succeeded = job2.waitForCompletion(true);
        if (!succeeded) {
            throw new IllegalStateException("Job failed!");
        }
 	}
	
	/*
	 * 输入key为行数，values 为一行ID+属性数值
	 * 提取每一列最大值和最小值
	 */
	public static class FindMinMaxMapper extends Mapper<LongWritable, Text, Text, Text> {
		private static final Pattern SPACE = Pattern.compile(" ");
		private static final Pattern COMMA = Pattern.compile(",");

		/**
		 * Maps live as long as this mapper instance (one per task, so one data set), so each map
		 * call emits running min/max over every row of the split seen so far, not just the
		 * current row; the reducer folds these repeats.
		 */
		public Map<Integer, String> min = new HashMap<Integer, String>();
		public Map<Integer, String> max = new HashMap<Integer, String>();

		/**
		 * Expects rows shaped key,v1,v2,... with optional single quotes around values; a row with
		 * a blank, null or non-numeric field, such as a header, writes nothing.
		 */
		@Override
		protected void map(LongWritable key, Text values, Context context) throws IOException, InterruptedException {
			String[] primaryKeyAndNumbers = COMMA.split(values.toString());
			// A blank field in the middle lowers num, but the loop below still reaches it by
			// index: "a,1,,3" gives num 2, and index 2 is blank, so the row is dropped.
			int num = 0;
			
			// 计算属性数量
			for(int n = 1; n < primaryKeyAndNumbers.length; n++){
				String value = primaryKeyAndNumbers[n];
				if(value.isEmpty()){
					continue;
				} else {
					num ++;
				}
			}
			
			String formatNumber;
			try {
				if (num > 0) {
					for (int i = 1; i < (num + 1); i++) {
						int valueIndex = i - 1;
						// 这里去除边界的单引号
						if (primaryKeyAndNumbers[i].trim().startsWith("'")){
							// Drops the first and last characters, so "'3.5'" becomes "3.5";
							// valueIndex is i - 1 because field 0 is the row key.
							formatNumber = primaryKeyAndNumbers[i].trim().substring(1, primaryKeyAndNumbers[i].trim().length() - 1);
						} else if(primaryKeyAndNumbers[i].equals("") || primaryKeyAndNumbers[i].equals("null")){
							// 如果遍历整行时遇见空白或null，全部忽略该条数据，认为无参与价值
							return;
						} else {
							formatNumber = primaryKeyAndNumbers[i].trim();
						}
						
						// 先解析，不是数值的行（如表头）在赋值前即被跳过
						double newValue = Double.parseDouble(formatNumber);
						// 初次赋值最大值最小值
						if (min.get(valueIndex) == null || min.get(valueIndex).isEmpty()) {
							min.put(valueIndex, formatNumber);
						}
						if (max.get(valueIndex) == null || max.get(valueIndex).isEmpty()) {
							max.put(valueIndex, formatNumber);
						}
						double oldMin = Double.parseDouble(min.get(valueIndex));
						double oldMax = Double.parseDouble(max.get(valueIndex));
						if (oldMin > newValue) {
							min.put(valueIndex, formatNumber);
						}
						if (oldMax < newValue) {
							max.put(valueIndex, formatNumber);
						}
					}
					
					// Keys 0..min.size()-1 are always present because columns are added in index
					// order; the value "min max" uses one space, which is what the reducer splits
					// on.
					for(int i=0;i<min.size();i++){
						context.write(new Text(String.valueOf(i)), new Text(min.get(i)+ " " +max.get(i)));		
					}
					
				}
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/*
	 * 传入 key 为属性标号 ， values 为最大值最小值
	 * 遍历所有values 得到该标号对应最大值和最小值
	 */
	public static class FindMinMaxReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Folds all running "min max" pairs for one column into the overall extremes: "2 7" and "1
		 * 5" under key 0 give "0 1.0 7.0".
		 */
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			double min = 0;
			double max = 0;
			Iterator<Text> iterator = values.iterator();
			// 初始化最大值最小值
			if(iterator.hasNext()){
				String[] minAndMax = iterator.next().toString().split(" ");
				min = Double.parseDouble(minAndMax[0]);
				max = Double.parseDouble(minAndMax[1]);
			}
			while(iterator.hasNext()){
				String[] minAndMax = iterator.next().toString().split(" ");
				double newMin = Double.parseDouble(minAndMax[0]);
				double newMax = Double.parseDouble(minAndMax[1]);
				if( newMin < min){
					min = newMin;
				}
				if( newMax > max){
					max = newMax;
				}
			}
			// A null key makes TextOutputFormat write only the value, so each line is "index min
			// max" with both numbers in Double.toString form.
			context.write(null, new Text(key + " " + min + " " + max));
		}
	}

	/*
	 * 传入 key为数据行数，values为数据内容
	 * 获取MinMax.location文件中的最大值和最小值，计算当前数据的归一化数值
	 */
	public static class NormalizationMapper extends Mapper<LongWritable, Text, Text, Text> {
		private static final Pattern SPACE = Pattern.compile(" ");
		private static final Pattern COMMA = Pattern.compile(",");
		/**
		 * Filled once per mapper instance in setup from this job's min/max file and read by every
		 * map call; empty if the min/max file is missing or unreadable.
		 */
		public Map<Integer, String> min = new HashMap<>();
		public Map<Integer, String> max = new HashMap<>();

		/**
		 * Turns key,v1,v2,... into "key n1 n2 ...", where each n is (v - min) / (max - min) for
		 * that column, rounded; for example, value 4 with min 2 and max 10 gives 0.25.
		 */
		@Override
		protected void map(LongWritable key, Text values, Context context) throws IOException, InterruptedException {
			// 取两位小数
			DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
			
			String[] primaryKeyAndNumbers = COMMA.split(values.toString());
			String primaryKey = primaryKeyAndNumbers[0];
			if (primaryKey.trim().startsWith("'")){
				String trimmedKey = primaryKey.trim();
				// Math.max keeps the end index valid for a key that is a lone quote, which becomes
				// empty; "'u1'" becomes "u1".
				primaryKey = trimmedKey.substring(1, Math.max(1, trimmedKey.length() - 1));
			}
			
			ArrayList<Double> doubles = new ArrayList<Double>();
			int num = 0;
			// 获取该数据中的数值
			try {
				for(int n = 1; n < primaryKeyAndNumbers.length; n++){
					String value = primaryKeyAndNumbers[n];
					// 与求最值时一样，遇见空白即忽略整行，以免后面的值错位到别的列
					if(value.isEmpty()){
						return;
					}
					String formatNumber;
					if (value.trim().startsWith("'")){
						formatNumber = value.trim().substring(1, value.trim().length() - 1);
						
					} else if(value.equals("") || value.equals("null")){
						// 如果遍历整行时遇见null，全部忽略该条数据，认为无参与价值
						return;
					} else {
						formatNumber = value.trim();
					}
					doubles.add(Double.valueOf(formatNumber));
					num++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
	
			String result = "";
			// A row with only a key leaves result empty and is still written as the key followed
			// by one space.
			if(!doubles.isEmpty()){
				for (int i = 0; i < num; i++) {
					// 获取该列属性的最大值max 和 最小值min
					double maxDouble = Double.parseDouble(max.get(i));
					double minDouble = Double.parseDouble(min.get(i));
					// 最大值与最小值相同时避免除以零
					if (min.get(i).equals(max.get(i))){
						max.put(i, String.valueOf(minDouble+1));
						maxDouble = minDouble + 1;
					}
					// 使用 (原始值 - 最小值) / (最大值 - 最小值) 方法进行归一化
					double normalizedValue = (doubles.get(i) - minDouble) / (maxDouble - minDouble);
					// 对结果取两位小数
					normalizedValue = Double.parseDouble(df.format(normalizedValue));
					// Appending the double drops trailing zeros, so "0.50" is written as 0.5.
					result = result + normalizedValue;
					if(i < (num-1)){
						result += " ";
					}
				}
			}
			
			context.write(null, new Text(primaryKey + " " + result));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			Configuration conf = context.getConfiguration();
			Path minMaxPath = new Path(conf.get("MinMax.location"));
			FSDataInputStream is = null;
			try {
                // newInstance returns a FileSystem outside Hadoop's shared cache, so closing it
                // below leaves the framework's cached instance open.
                FileSystem fs = FileSystem.newInstance(conf);
				if(fs.exists(minMaxPath)){
					is = fs.open(minMaxPath);
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line="";
					line = reader.readLine();
					// Each line is "index min max"; a blank line stops reading, and any lines
					// after it are ignored.
					while (line != null) {
						if (line.equals("")) {
							line = reader.readLine();
							break;
						}
						String[] fields = line.split(" ");
						min.put(Integer.parseInt(fields[0]), fields[1]);
						max.put(Integer.parseInt(fields[0]), fields[2]);
						line = reader.readLine();
					}
					is.close();
					fs.close();
				} else {
					fs.close();
				}
			} catch (Exception e) {
					return;
			}
		}
	}
	
}
