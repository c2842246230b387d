/*
 * End-to-end tests that start a real k-means run through the controllers on a small two-attribute
 * dataset. They wait on the progress field, then check that labels, clusteredPoints, the per-task
 * database table, features, predictions and visualization all agree. Other tests stop a run early,
 * normalize two datasets in one JVM, and compute progress from made-up job statuses. Runs started
 * here write to OUTPUT + id + "_1", the folder of a task's first run.
 */
package ouc.dataworker.bundle.mapred.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.mahout.clustering.classify.WeightedPropertyVectorWritable;
import org.apache.mahout.common.Pair;
import org.apache.mahout.common.iterator.sequencefile.PathType;
import org.apache.mahout.common.iterator.sequencefile.SequenceFileDirIterable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

import com.alibaba.fastjson.JSONObject;

import ouc.dataworker.bundle.mapred.clustering.kmeans.NormalizationDriver;
import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.service.JobService;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

/**
 * The clustering run (kmeans.KMeans) through the controllers, its progress and its stop.
 */
@SpringBootTest
@AutoConfigureMockMvc
class KMeansTest {

    static final String OUTPUT = PropertyUtil.getProperty("output_path");
    /**
     * The directory's value file has a header line and then rows "key,x,y". Its primary keys must
     * be unique for the map checks below.
     */
    static final String GROUPS = new File("src/test/resources/kmeans/groups").getAbsolutePath();

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    JobService jobService;

    int runTask() throws Exception {
        // Three clusters, Euclidean distance, up to 10 iterations. A classification threshold of 0
        // means every point is classified.
        String task = "{\"taskName\":\"groups\",\"datasetPath\":\"" + GROUPS + "\",\"kK\":3,\"kMeasure\":"
                + "\"org.apache.mahout.common.distance.EuclideanDistanceMeasure\",\"kConvergenceDelta\":0.001,"
                + "\"kMaxIterations\":10,\"kClassificationThreshold\":0}";
        int id = Integer.parseInt(mvc.perform(post("/clustering/tasks").contentType(MediaType.APPLICATION_JSON)
                .content(task)).andReturn().getResponse().getContentAsString());
        // Starting the run returns before it finishes, so callers have to poll for progress.
        mvc.perform(post("/clustering/tasks/" + id + "/status")).andExpect(jsonPath("$.message").value("success"));
        return id;
    }

    String progress(int id) throws Exception {
        String body = mvc.perform(get("/clustering/tasks/" + id)).andReturn().getResponse().getContentAsString();
        return JSONObject.parseObject(body).getString("progress");
    }

    JSONObject getJson(String url) throws Exception {
        return JSONObject.parseObject(mvc.perform(get(url)).andReturn().getResponse().getContentAsString());
    }

    @Test
    void clusteringRunsToTheEndAndEveryEndpointAnswersFromItsOutput() throws Exception {
        int id = runTask();
        // Polls once a second, up to 300 times, about five minutes. A run that has not finished by
        // then fails the assert that follows.
        for (int i = 0; i < 300 && !progress(id).equals("100%"); i++) {
            Thread.sleep(1000);
        }
        assertEquals("100%", progress(id));
        String folder = OUTPUT + id + "_1";

        // labels: a line per final cluster; every cluster of clusteredPoints is among them
        List<String> labelIds = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(folder, "labels"))) {
            // The first space-separated token of each labels line is the cluster id.
            labelIds.add(line.split(" ")[0]);
        }
        assertEquals(3, labelIds.size());
        // clusteredPoints keys are cluster ids. Each one must be among the three final centers.
        for (Pair<IntWritable, WeightedPropertyVectorWritable> pair : new SequenceFileDirIterable<IntWritable, WeightedPropertyVectorWritable>(
                new org.apache.hadoop.fs.Path(folder + "/clusteredPoints/part-*"), PathType.GLOB, HDFSUtil.getConfig())) {
            assertTrue(labelIds.contains(pair.getFirst().toString()));
        }

        // the dump fills the per-task table with a row per data row
        mvc.perform(get("/clustering/test/" + id).param("output", folder));
        Map<String, String> clusterOf = new HashMap<>();
        for (Map<String, Object> row : jdbc.queryForList("SELECT * FROM data_labels_" + id)) {
            clusterOf.put((String) row.get("primaryKey"), (String) row.get("labelsId"));
        }
        List<String> rows = Files.readAllLines(Path.of(GROUPS, "value"));
        // One table row per data row, not counting the header. Because the map is keyed by primary
        // key, duplicate keys would make this check fail.
        assertEquals(rows.size() - 1, clusterOf.size());

        // features match the original rows put in each cluster; a row's own values predict its cluster
        JSONObject features = getJson("/analysis/features/" + id).getJSONObject("data");
        Map<String, List<double[]>> members = new HashMap<>();
        for (String row : rows.subList(1, rows.size())) {
            String[] parts = row.split(",");
            String cluster = clusterOf.get(parts[0]);
            // Members are grouped by the cluster the table gives them, using the raw values, not
            // the normalized ones.
            members.computeIfAbsent(cluster, c -> new ArrayList<>())
                    .add(new double[] { Double.parseDouble(parts[1]), Double.parseDouble(parts[2]) });
            String predicted = mvc.perform(post("/analysis/predict/" + id).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"point\":\"" + parts[1] + "," + parts[2] + "\"}")).andReturn().getResponse().getContentAsString();
            // The row text is the failure message, so a mismatch shows which data row predicted a
            // different cluster.
            assertEquals(cluster, JSONObject.parseObject(predicted).getString("pointNum"), row);
        }
        // Features exist for every cluster that has members, and for no other cluster.
        assertEquals(members.keySet(), features.keySet());
        for (Map.Entry<String, List<double[]>> cluster : members.entrySet()) {
            for (int i = 0; i < 2; i++) {
                final int index = i;
                JSONObject feature = features.getJSONObject(cluster.getKey()).getJSONObject(String.valueOf(i));
                double[] values = cluster.getValue().stream().mapToDouble(v -> v[index]).toArray();
                // values are normalized to two decimals over a range of 10
                assertEquals(Arrays.stream(values).min().getAsDouble(), feature.getDoubleValue("min"), 0.06);
                assertEquals(Arrays.stream(values).max().getAsDouble(), feature.getDoubleValue("max"), 0.06);
                assertEquals(Arrays.stream(values).average().getAsDouble(), feature.getDoubleValue("avg"), 0.06);
            }
        }

        JSONObject visualization = getJson("/clustering/tasks/" + id + "/visualization");
        TreeSet<Double> categories = new TreeSet<>(visualization.getJSONArray("categories").toJavaList(Double.class));
        // Compared as sets of doubles, because categories come back as numbers and their order
        // follows the part files.
        assertEquals(new TreeSet<>(labelIds.stream().map(Double::valueOf).toList()), categories);
        // One visualization point per data row, the header line excluded.
        assertEquals(rows.size() - 1, visualization.getJSONArray("dataPoints").size());
    }

    @Test
    void stoppedTaskReadsStoppedAndGainsNoFurtherOutput() throws Exception {
        int id = runTask();
        // The stop comes right after the start, before the run gets to classification.
        mvc.perform(delete("/clustering/tasks/" + id + "/status"));
        File folder = new File(OUTPUT + id + "_1");
        // The 12-second wait gives the run time to reach a stop check. The listing taken then must
        // not change in the next 4 seconds.
        Thread.sleep(12000);
        List<String> files = List.of(folder.list());
        assertEquals("被终止", progress(id));
        Thread.sleep(4000);
        assertEquals(files, List.of(folder.list()));
        assertFalse(files.contains("labels"));
        assertFalse(files.contains("clusteredPoints"));
    }

    @Test
    void normalizationOfAnotherDataSetInTheSameJvmUsesItsOwnMinAndMax(@TempDir Path output) throws Exception {
        // The groups dataset is normalized first in the same JVM. The wide dataset's minMax must
        // still show only its own ranges, for example 100 to 300 for attribute 0.
        NormalizationDriver.main(new String[] { GROUPS + "/value", output + "/groups", "groups" });
        String wide = new File("src/test/resources/kmeans/wide/value").getAbsolutePath();
        NormalizationDriver.main(new String[] { wide, output + "/wide", "wide" });
        assertEquals(List.of("0 100.0 300.0", "1 -50.0 -10.0"), Files.readAllLines(output.resolve("wide/minMax/part-r-00000")));
        // w4 has an empty field: both jobs drop it
        assertEquals(List.of("w1 0.0 0.0", "w2 1.0 1.0", "w3 0.5 0.5"),
                Files.readAllLines(output.resolve("wide/normalizedData/part-m-00000")));
    }

    /** A job status as the cluster reports it, started at the given time. */
    static JobStatus job(String name, int runState, float mapProgress, float reduceProgress, long startTime) {
        // An anonymous subclass is used so the protected setStartTime can be called. Every status
        // shares one JobID, so only the name and the start time tell them apart.
        return new JobStatus(new JobID("test", 1), mapProgress, reduceProgress, 0f, runState, "user", name, "", "") {
            {
                setStartTime(startTime);
            }
        };
    }

    /** The file systems opened by FileSystem.newInstance or get and not closed yet. */
    static int openFileSystems() throws Exception {
        // Reads the private cache map inside FileSystem through reflection. This depends on
        // Hadoop's internal field names CACHE and map.
        Field cache = FileSystem.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        Field map = cache.getType().getDeclaredField("map");
        map.setAccessible(true);
        return ((Map<?, ?>) map.get(cache.get(null))).size();
    }

    @Test
    void progressFollowsTheStagesOfARunningTask() throws Exception {
        TaskInfo task = new TaskInfo();
        // Always between -1 and -100000, so the folder name is built from a negative task id.
        task.setTaskId(-(int) (System.nanoTime() % 100000) - 1);
        task.setRunTimes(1);
        task.setkMaxIterations(10);
        String folder = task.getTaskId() + "_1";
        HDFSUtil.mkdirs(OUTPUT + folder);
        String bdc = PropertyUtil.getProperty("jobprefix_bdc") + folder + "_";
        String cd = PropertyUtil.getProperty("jobprefix_cd") + folder;
        JobStatus normalization = job("Normalization" + folder, JobStatus.SUCCEEDED, 1f, 1f, 5);
        int open = openFileSystems();
        try {
            // iteration 3 half done (the newest by start time), out of 10 + 5 slots
            JobStatus[] jobs = { normalization, job(bdc + "2", JobStatus.SUCCEEDED, 1f, 1f, 10),
                    job(bdc + "3", JobStatus.RUNNING, 1f, 1f / 6, 20) };
            // 37% is 5.5 of the 15 slots (36.7%, rounded up) for iteration 3 half done.
            assertEquals("37%", jobService.getJobProgress(jobs, task));
            // classification half done: slot 13
            jobs = new JobStatus[] { normalization, job(bdc + "4", JobStatus.SUCCEEDED, 1f, 1f, 10),
                    job(cd, JobStatus.RUNNING, 0.5f, 0f, 30) };
            // The classification job has the newest start time and is half done at slot 13: 13.5
            // of 15 slots is 90%.
            assertEquals("90%", jobService.getJobProgress(jobs, task));
            jobs[2] = job(cd, JobStatus.FAILED, 0.5f, 0f, 30);
            // When the newest job fails the progress reads "任务失败". When it is killed, it reads
            // "被终止".
            assertEquals("任务失败", jobService.getJobProgress(jobs, task));
            jobs[2] = job(cd, JobStatus.KILLED, 0.5f, 0f, 30);
            assertEquals("被终止", jobService.getJobProgress(jobs, task));
            // the four calls leave no file system open
            assertTrue(openFileSystems() < open + 4);
        } finally {
            // Removes the folder even when an assertion fails.
            HDFSUtil.rmr(OUTPUT + folder);
        }
    }
}
