/*
 * Serves /clustering endpoints for tasks: create, read, update and delete through TaskService, job
 * progress from Hadoop's job list through JobService, cluster label files, visualization data and
 * dataset metadata. Each run's outputs live in output_path + taskId_runTimes. runClustering
 * computes the next run number, deletes earlier run folders and runs KMeans.main on a background
 * thread. A watcher thread polls every 10 seconds for the _STOP file that stopJob creates, and
 * interrupts the clustering thread when it appears. The label endpoints read and rewrite the run's
 * "labels" file, whose lines are a cluster id, optional label words and a center point.
 */
package ouc.dataworker.bundle.mapred.clustering.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ouc.dataworker.bundle.mapred.clustering.kmeans.KMeans;
import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.service.ClusterDataDumperService;
import ouc.dataworker.bundle.mapred.clustering.service.JobService;
import ouc.dataworker.bundle.mapred.clustering.service.TaskService;
import ouc.dataworker.bundle.mapred.clustering.util.FileReadUtil;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

@Controller
@RequestMapping("/clustering")
public class ClusteringController {

	@Autowired
	private TaskService taskService;
	@Autowired
	private JobService jobService;
	@Autowired
	private ClusterDataDumperService clusterDataDumperService;

	@RequestMapping(value = "/test/{taskId}")
    @ResponseBody
    public String dumpData(@PathVariable("taskId") int taskId,
                           @RequestParam("output") String output) throws Exception {
        // Passes the output path and task id straight to the dump service, and returns "success"
        // whenever run returns without throwing.
        System.out.println(output);
        clusterDataDumperService.run(output, taskId);
        return "success";
    }

	/**
	 * 创建任务
	 * 
	 * @param str
	 * @return int
	 */
	@RequestMapping(value = "/tasks", produces = "application/json;charset=UTF-8", method = { RequestMethod.POST})
	@ResponseBody
	public int createTask(@RequestBody String str) {

		TaskInfo taskInfo = JSONObject.parseObject(str, TaskInfo.class);
		// Returns whatever int TaskService.createTask gives back for the parsed task.
		return taskService.createTask(taskInfo);
	}

	/**
	 * 查询所有任务
	 * 
	 * @return List<TaskInfo>
	 * @throws IOException
	 */
	@RequestMapping(value = "/tasks", produces = "application/json;charset=UTF-8", method = RequestMethod.GET)
	@ResponseBody
	public List<TaskInfo> getAllTasks() throws IOException {
		//查询数据库中所有job信息
		List<TaskInfo> allTasks = taskService.getAllTask();
		//查询hadoop集群的所有job信息
		Configuration conf = HDFSUtil.getConfig();
		JobConf jc = new JobConf(conf);
		JobClient jobClient = new JobClient(jc);
		// The cluster's job list is fetched once and shared by every task in the loop, instead of
		// querying Hadoop per task.
		JobStatus[] jobsStatus = jobClient.getAllJobs();
		jobClient.close();

		for(int i = 0; i <allTasks.size(); i ++){
			String progress = jobService.getJobProgress(jobsStatus, allTasks.get(i));

			// 若该任务完成，则设为已完成
			if (progress.equals("100%")) {
				allTasks.get(i).setIsFinished(1);
			}

			allTasks.get(i).setProgress(progress);
		}
		return allTasks;
	}

	/**
	 * 更新任务基本信息
	 * 
	 * @param taskId,str
	 * @return Map<String,String>
	 */
	@RequestMapping(value = "/tasks/{taskId}",method=RequestMethod.PUT)
	@ResponseBody
	public Map<String,String> updateTaskInfo(@PathVariable int taskId, @RequestBody String str) {
		  
		Map<String,String> map = new HashMap<String,String>();
		TaskInfo taskInfo = JSONObject.parseObject(str, TaskInfo.class);
		// The id from the path overrides any taskId in the body.
		taskInfo.setTaskId(taskId);
		taskService.updateTaskInfo(taskInfo);
		map.put("message", "success");
		return map;
	}

	/**
	 * 删除任务
	 * 
	 * @param taskId
	 * @return Map<String,String>
	 * @throws IOException
	 */
	@RequestMapping(value = "/tasks/{taskId}",method=RequestMethod.DELETE)
	@ResponseBody
	public Map<String, String> deleteTask(@PathVariable int taskId) throws IOException {

		Map<String, String> map = new HashMap<String, String>();
		//查询任务信息
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		String outputPath = PropertyUtil.getProperty("output_path");
		// Only the current run's folder is deleted here, because runClustering already removes the
		// earlier run folders before each new run.
		String folderName = taskId + "_" + runTimes;
		// 在HDFS中删除当前任务存放文件夹
		HDFSUtil.rmr(outputPath + folderName);
		// 删除数据库中当前任务
		taskService.deleteTask(taskId);
		map.put("message", "success");
		return map;
	}

	
	/**
	 * 查询任务基本信息
	 * @param taskId
	 * @return TaskInfo 
	 * @throws IOException 
	 */
	@RequestMapping(value = "/tasks/{taskId}", produces = "application/json;charset=UTF-8" ,method = RequestMethod.GET)
	@ResponseBody
	public TaskInfo getTaskInfo(@PathVariable int taskId) throws IOException {
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		//查询hadoop job
		Configuration conf = HDFSUtil.getConfig();
		JobConf jc = new JobConf(conf);
		JobClient jobClient = new JobClient(jc);
		JobStatus[] jobsStatus = jobClient.getAllJobs();
		jobClient.close();
		// Unlike getAllTasks, this sets progress but never updates isFinished.
		String progress = jobService.getJobProgress(jobsStatus, taskInfo);
		taskInfo.setProgress(progress);
		return taskInfo;
	}
	
	/**
	 * 写入各中心点注释的数据点标签到文件
	 * @param taskId,str
	 * @return Map<String,Object>
	 * @throws IOException 
	 */
	@RequestMapping(value = "/tasks/{taskId}/labels",method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
    @ResponseBody
	public Map<String,Object> writeLabels(
			@PathVariable int taskId, @RequestBody String str) throws IOException {
		//json对象转为map
		Map<String, Object> labels = JSONObject.parseObject(str);
		//根据taskId拼接labels的路径
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		Path successFile = new Path(PropertyUtil.getProperty("output_path") + taskId + "_"
				+ runTimes + "/clusteredPoints/_SUCCESS");
		String labelsPath = PropertyUtil.getProperty("output_path") + taskId + "_" + runTimes;
		FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
		// Labels may be written only once clusteredPoints/_SUCCESS exists. Otherwise, or when no
		// labels file exists, the method returns null.
		if (fs.exists(successFile)) {
			if (!fs.exists(new Path(labelsPath + "/labels"))) {
				fs.close();
				return null;
			}
			FSDataInputStream is = null;
			//读取文件信息
			is = fs.open(new Path(labelsPath + "/labels"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			line = reader.readLine();
			System.out.println(line);

			// The whole file is read into memory first because fs.create on the same path
			// overwrites it.
			ArrayList<String> clusterIds = new ArrayList<>();
			ArrayList<String> centerPoints = new ArrayList<>();
			while (line != null && !line.equals("")) {
				String[] value = line.split(" ");
				clusterIds.add(value[0]);
				// Keeps the first field as the cluster id and the last field as the center point;
				// any old label words between them are dropped.
				centerPoints.add(value[value.length-1]);
				line = reader.readLine();
			}
			//关闭文件流
			is.close();

			FSDataOutputStream os = null;
			//创建文件
			os = fs.create(new Path(labelsPath + "/labels"));
			for (int i = 0; i < clusterIds.size(); i++ ) {
				//存在未写入的标签信息
				if (labels.get(clusterIds.get(i)) != null) {
					os.write((clusterIds.get(i) + " " + labels.get(clusterIds.get(i)) + " " + centerPoints.get(i) + "\n").getBytes());
				} else {
					//不存在未写入的标签信息，以聚类中心点id作为其注释
					os.write((clusterIds.get(i) + " " + clusterIds.get(i).trim() + " " + centerPoints.get(i) + "\n").getBytes());
				}
			}
			os.close();
			fs.close();
			// Returns the parsed request map, not the rewritten file contents.
			return labels;
		}
		//任务未完成，不允许注释
		fs.close();
		return null;
	}
	
	/**
	 * 获取各中心点注释的数据点标签，并组装成完整的String字符串并返回
	 * @param taskId
	 * @return Map<String,String>
	 * @throws IOException 
	 */
	@RequestMapping(value = "/tasks/{taskId}/labels",method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    @ResponseBody
	public Map<String,String> getLabels(@PathVariable int taskId) throws IOException {
		Map<String,String> labels = new HashMap<String, String>();
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		Path labelsPath = new Path(PropertyUtil.getProperty("output_path")  + taskId + "_"
				+ runTimes + "/labels");
		FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
		FSDataInputStream is = null;
		if (fs.exists(labelsPath)) {
			is = fs.open(labelsPath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			line = reader.readLine();
			System.out.println(line);
			
			while (line != null && !line.equals("")) {
				//按空格分割各个部分
				String[] str = line.split(" ");
				// Two fields mean no label between the id and the center. Otherwise every middle
				// field is joined with single spaces, so a line "3 big red c" yields the label
				// "big red".
				if (str.length == 2) {
					//未添加注释
					labels.put(str[0], "");
				} else {
					//组装value
					String labelStr = "";
					for (int i = 1; i < str.length - 1; i ++) {
						labelStr += (i > 1 ? " " : "") + str[i];
					}
					labels.put(str[0], labelStr);
				}
				line = reader.readLine();
				System.out.println(line);

			}
			is.close();
			fs.close();
			return labels;
		}
		fs.close();
		return null;
	}

	/**
	 * 停止写入数据点标签到数据中，通过创建_STOP文件发出停止信号
	 * @param taskId
	 * @return Map<String,String>
	 * @throws IOException 
	 */
	@RequestMapping(value = "/tasks/{taskId}/labels",method=RequestMethod.DELETE)
	@ResponseBody
	public Map<String,String> stopWriteLabelsToData(@PathVariable int taskId) throws IOException {
		Map<String,String> map = new HashMap<String,String>();
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		String outputPath = PropertyUtil.getProperty("output_path");
		String folderName = taskId + "_" + runTimes;
		String dataOutputPath = outputPath + folderName + "/labeledData";
		// Writes an empty _STOP file under labeledData; this is a separate file from the run-level
		// _STOP that stopJob creates.
		HDFSUtil.createFile(dataOutputPath + "/_STOP", "");
		map.put("message", "success");
		return map;
	}

	/**
	 * 获取所有数据点的信息，以供前台可视化显示
	 * @param taskId
	 * @return Map<String,Object>
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	@RequestMapping(value = "/tasks/{taskId}/visualization",method=RequestMethod.GET, produces = "application/json;charset=UTF-8")
	@ResponseBody
	public Map<String, Object> visualization(@PathVariable int taskId)  throws FileNotFoundException, IOException {
		Map<String, Object> map = new HashMap<>();
		
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		String outputPath = PropertyUtil.getProperty("output_path");
		String folderName = taskId + "_" + runTimes;
		String filePath	= outputPath + folderName + "/visualize/points";

		// Everything readVisualizationFile returns is merged into the response before "meta" is
		// added.
		map.putAll(FileReadUtil.readVisualizationFile(filePath));
		String inputPath = taskInfo.getDatasetPath();
		List<Map<String, Object>> meta = FileReadUtil.getMeta(inputPath + PropertyUtil.getProperty("meta_path"), 0);
		map.put("meta", meta);
		return map;
	}

	/**
	 * 运行聚类任务
	 * 
	 * @param taskId
	 * @return Map<String,String>
	 */
	@RequestMapping(value = "/tasks/{taskId}/status", produces = "application/json;charset=UTF-8", method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, String> runClustering(@PathVariable int taskId) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		//系统默认为宿主机器，若要在hadoop集群上运行，添加"HADOOP_USER_NAME"，且赋值为集群用户，如"hadoop"
		System.setProperty("HADOOP_USER_NAME", "hadoop");

		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();

		// If runTimes was 2, the new folder is taskId_3 and the loop below deletes taskId_1 and
		// taskId_2.
		runTimes ++;
		taskService.rerunTask(taskInfo);
		String folderName = taskId + "_" + runTimes;

		//删除之前的文件夹
		if (runTimes != 1) {
			for (int i = 1; i < runTimes; i ++) {
				HDFSUtil.rmr(PropertyUtil.getProperty("output_path") + taskId + "_" + i);
			}
		}

		// The request returns at once with "success". The clustering runs in clusterThread, and
		// flagThread watches it.
		Thread clusterThread;
		Thread flagThread;
		//运行聚类任务
		final String[] args = { taskInfo.getDatasetPath() + PropertyUtil.getProperty("value_path"),
				PropertyUtil.getProperty("output_path") + folderName, String.valueOf(taskInfo.getkK()), taskInfo.getkMeasure(),
				String.valueOf(taskInfo.getkConvergenceDelta()), String.valueOf(taskInfo.getkMaxIterations()),
				String.valueOf(taskInfo.getkClassificationThreshold()), PropertyUtil.getProperty("hdfs"), folderName, String.valueOf(taskId)};
		// KMeans.main reads args by position: values path, output folder, k, measure, convergence
		// delta, max iterations, classification threshold, hdfs, folder name and task id.
		try {
			//执行并等待job完成
			clusterThread = new Thread() {
				@Override
				public void run() {
					try {
						// Blocks this background thread until KMeans.main returns or throws.
						KMeans.main(args);
						boolean flag = HDFSUtil.isExists(PropertyUtil.getProperty("output_path") + folderName
								+ "/_STOP");
						// A finish time is recorded only when no run-level _STOP file exists, so
						// stopped runs get no finish time.
						if (!flag) {
							taskService.updateFinishTime(taskId, new Timestamp(System.currentTimeMillis()), 1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			//负责判断是否有stop来中断线程，或检查线程是否还存在
			flagThread = new Thread() {
				boolean exit = false;

				@Override
				public void run() {
					while (!exit) {
						try {
							// Polls every 10 seconds, so a stop request can take up to about 10
							// seconds to be noticed.
							sleep(10000);
							boolean flag = HDFSUtil.isExists(PropertyUtil.getProperty("output_path") + folderName
									+ "/_STOP");
							if (flag) {
								// interrupt only delivers an interrupt to the clustering thread,
								// and join then waits until that thread actually returns.
								clusterThread.interrupt();
								clusterThread.join();
								exit = true;
							}
							// The watcher also exits when the clustering thread ends on its own.
							if (!clusterThread.isAlive()) {
								exit = true;
							}
						} catch (Exception e) {
						}
					}
				}
			};
			clusterThread.start();
			flagThread.start();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}

		// "success" is returned even when starting the threads fails.
		map.put("message", "success");
		return map;
	}
	
    /**
     * 安全终止Job
     * @param taskId
     * @return Map<String,String>
     * @throws IOException 
     */
	@RequestMapping(value = "/tasks/{taskId}/status", method=RequestMethod.DELETE)
	@ResponseBody
	public Map<String,String> stopJob( @PathVariable int taskId) throws IOException {
		Map<String,String> map = new HashMap<String,String>();
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		String folderName = taskId + "_" + runTimes;
		// Creates the empty run-level _STOP file that the watcher in runClustering polls for.
		HDFSUtil.createFile(PropertyUtil.getProperty("output_path") + folderName + "/_STOP", "");
		map.put("message", "success");
		return map;
	}
	
	@RequestMapping(value = "/tasks/{taskId}/meta", method=RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> getMeta( @PathVariable int taskId) throws IOException {
		Map<String,Object> map = new HashMap<>();
		TaskInfo taskInfo = taskService.findTaskById(taskId);
		String inputPath = taskInfo.getDatasetPath();
		// Unlike getExtractedFeatures, this passes 0 as the second argument to getMeta and removes
		// no entry.
		List<Map<String, Object>> meta = FileReadUtil.getMeta(inputPath + PropertyUtil.getProperty("meta_path"), 0);
		map.put("meta", meta);
		return map;
	}
}
