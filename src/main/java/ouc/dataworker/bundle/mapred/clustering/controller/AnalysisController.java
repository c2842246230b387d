/*
 * Serves /analysis endpoints that read a clustering task's HDFS outputs from the folder
 * output_path + taskId_runTimes. predictCluster passes the labels and minMax files to
 * AnalysisService, which builds center-point info and predicts a cluster for a posted point.
 * getExtractedFeatures reads the per-cluster, per-dimension min/max/sum/count lines written by
 * AnalysisDriver and rescales them with the per-dimension min and max. It then returns them
 * grouped as cluster → dimension → {min, max, avg}, together with dataset metadata. Both endpoints
 * rely on TaskService's runTimes naming the folder that the last run wrote.
 */
package ouc.dataworker.bundle.mapred.clustering.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.service.AnalysisService;
import ouc.dataworker.bundle.mapred.clustering.service.TaskService;
import ouc.dataworker.bundle.mapred.clustering.util.FileReadUtil;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

@Controller
@RequestMapping("/analysis")
public class AnalysisController {

	@Autowired
    private TaskService taskService;
	@Autowired
    private AnalysisService analysisService;

	/**
	 * 对数据聚类结果进行预测
	 *
	 * @param taskId
	 * @param params
	 * @return Map<String, String>
	 */	
	@RequestMapping(value="/predict/{taskId}",method={RequestMethod.GET,RequestMethod.POST})
    @ResponseBody
    public Map<String, String> predictCluster(@PathVariable int taskId,
								@RequestBody String params) throws IOException {

		//等待预测的数据点
		Map<String, Object> map = JSONObject.parseObject(params);
		// If the body has no "point" entry, String.valueOf yields the text "null", which is passed
		// on unchanged.
		String point = String.valueOf(map.get("point"));
		//根据taskId查询当前job的输出路径
        TaskInfo taskInfo = taskService.findTaskById(taskId);
		int runTimes = taskInfo.getRunTimes();
		// The folder name is appended straight after output_path, so the configured output_path
		// must end with a path separator.
		Path labelsPath = new Path(PropertyUtil.getProperty("output_path")+ taskId + "_" + runTimes + "/labels");
		Path minMaxPath = new Path(PropertyUtil.getProperty("output_path")+ taskId + "_" + runTimes + "/minMax/part-r-00000");

		//得到中心点信息
		List<Map<String, String>> centerPoints = analysisService.getCenterPointsInfo(labelsPath, minMaxPath);

		//返回该数据点的预测结果
		return analysisService.predict(centerPoints, point);

	}

    /**
	 * 展示K-means画图所用的特征信息
	 *
	 * @param taskId 
	 * @return Map<String,Object>
	 */
    @RequestMapping(value="/features/{taskId}",method=RequestMethod.GET, produces = "application/json;charset=UTF-8")
    @ResponseBody
	public Map<String, Object> getExtractedFeatures(
			@PathVariable int taskId) throws IOException {

        Map<String, Object> map = new HashMap<>();
        //根据taskId查询当前job的输出路径
        TaskInfo taskInfo = taskService.findTaskById(taskId);
		String folderName = taskId + "_" + taskInfo.getRunTimes();
        Path resultPath = new Path(PropertyUtil.getProperty("output_path") + folderName + "/analysis/minMaxSumCount/part-r-00000");
        Path minMaxPath = new Path(PropertyUtil.getProperty("output_path") + folderName + "/minMax/part-r-00000");
        String inputPath = taskInfo.getDatasetPath();
        FileSystem fs = FileSystem.newInstance(HDFSUtil.getConfig());
        // If the analysis result is missing, the response holds only the message "file does not
        // exist".
        if (fs.exists(resultPath)) {

			// The formatter uses no grouping, keeps at most four fraction digits and rounds away
			// from zero, so 0.12341 becomes "0.1235" and -0.12341 becomes "-0.1235".
			NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(4);
			nf.setRoundingMode(RoundingMode.UP);
			// The "min" and "max" maps are keyed by dimension index and map values in the 0–1
			// range back to the original scale.
			Map<String, Map<Integer, Double>>  minMax  = analysisService.readMinMax(minMaxPath);
            Map<Integer, Double> min = minMax.get("min");
            Map<Integer, Double> max  = minMax.get("max");

            // Maps a cluster id to a map from dimension index (as a string) to its formatted min,
            // max and avg.
            Map<String, Map> clusterFeatures = new HashMap<>();
			FSDataInputStream is = null;
			//读取文件信息
			is = fs.open(resultPath);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			line = reader.readLine();
            System.out.println(line);
			// Reading stops at end of file or at the first empty line.
			while (line != null && !line.equals("")) {
				Map<String, String> pointMap = new HashMap<>();
				Map<String, Object> features = new HashMap<>();
				String[] str = line.split(" ");
				// Reuses the map already built for this cluster, so all dimension lines of one
				// cluster merge into one entry.
				if (clusterFeatures.get(str[0]) != null) {
					features = clusterFeatures.get(str[0]);
				}
				Integer index = Integer.parseInt(str[1]);
				// With a stored value of 0.25, an original min of 10 and an original max of 30,
				// this gives 0.25 × 20 + 10 = 15.
				Double minValue = Double.parseDouble(str[2]) * (max.get(index) - min.get(index)) + min.get(index);
				Double maxValue = Double.parseDouble(str[3]) * (max.get(index) - min.get(index)) + min.get(index);
				// The average is sum divided by count before rescaling: sum 1.5 and count 3 give
				// 0.5, which becomes 0.5 × 20 + 10 = 20.
				Double avgValue = Double.parseDouble(str[4]) / Double.parseDouble(str[5]) * (max.get(index) - min.get(index)) + min.get(index);
				pointMap.put("min", nf.format(minValue));
				pointMap.put("max", nf.format(maxValue));
				pointMap.put("avg", nf.format(avgValue));
				features.put(str[1], pointMap);
				clusterFeatures.put(str[0], features);
				line = reader.readLine();
                System.out.println(line);
			}
			// The metadata path is the dataset path plus meta_path, and the number of dimensions
			// in the min map is passed along.
			List<Map<String, Object>> meta = FileReadUtil.getMeta(inputPath + PropertyUtil.getProperty("meta_path"), min.size());
			is.close();
			fs.close();
			//移除第一条元数据
			meta.remove(0);
			map.put("data", clusterFeatures);
			map.put("meta", meta);
			map.put("message", "success");
			return map;
        }

        fs.close();
        map.put("message", "file does not exist");
        return map;
	}
}
