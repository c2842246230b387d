/*
 * Integration tests that drive the /clustering and /analysis endpoints through MockMvc, against
 * the real application context and database. Each test creates its own task over HTTP, then writes
 * by hand the files a run would leave under the task's output folder, and checks what the
 * endpoints read back. A task that never ran uses the folder OUTPUT + id + "_0". The per-test
 * temporary directory stands in for the dataset path, and a meta file placed there names the
 * attributes. Some checks call services, the mapper or FileReadUtil directly, to reach lookups the
 * HTTP calls do not show.
 */
package ouc.dataworker.bundle.mapred.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import ouc.dataworker.bundle.mapred.clustering.mapper.TaskInfoMapper;
import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.service.SearchService;
import ouc.dataworker.bundle.mapred.clustering.service.TaskService;
import ouc.dataworker.bundle.mapred.clustering.util.FileReadUtil;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

/**
 * Every /clustering and /analysis endpoint through the real context and database, on output files the tests write
 * where a clustering run would.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ClusteringControllerTest {

    /**
     * The output root. A task's run folder is this root plus taskId, "_" and runTimes.
     */
    static final String OUTPUT = PropertyUtil.getProperty("output_path");

    @Autowired
    MockMvc mvc;
    @Autowired
    TaskService taskService;
    @Autowired
    TaskInfoMapper taskInfoMapper;
    @Autowired
    SearchService searchService;

    /**
     * JUnit gives each test a new empty directory here. Tests use it as the task's datasetPath and
     * put the meta file or labeled data in it.
     */
    @TempDir
    Path dataset;

    ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    int createTask(String json) throws Exception {
        // Creating a task answers with just the new id as plain text. Any other body makes
        // parseInt throw, and the test errors.
        return Integer.parseInt(call(post("/clustering/tasks"), json).andReturn().getResponse().getContentAsString());
    }

    /** The output folder of a task that has not run yet (runTimes 0). */
    int newTaskWithOutput() throws Exception {
        int id = createTask("{\"taskName\":\"t\",\"datasetPath\":\"" + dataset + "\",\"kK\":2}");
        // The folder is made up front so the endpoints that write stop files or read labels have a
        // run folder to work in.
        HDFSUtil.mkdirs(OUTPUT + id + "_0");
        return id;
    }

    @Test
    void createUpdateFindAndDeleteTask() throws Exception {
        // A creator string that differs per run makes the lookup by creator find only this task,
        // which the size check of 1 depends on.
        String creator = "creator" + System.nanoTime();
        int id = createTask("{\"taskName\":\"first\",\"creator\":\"" + creator + "\",\"portraitSubject\":\"" + creator
                + "\",\"datasetPath\":\"" + dataset + "\",\"kK\":3,\"kMaxIterations\":10}");
        mvc.perform(get("/clustering/tasks/" + id)).andExpect(jsonPath("$.taskName").value("first"))
                .andExpect(jsonPath("$.kK").value(3)).andExpect(jsonPath("$.runTimes").value(0));

        // the body carries no taskId: the path's id is the one updated
        call(put("/clustering/tasks/" + id), "{\"taskName\":\"second\",\"creator\":\"" + creator
                + "\",\"portraitSubject\":\"" + creator + "\",\"datasetPath\":\"" + dataset + "\",\"kK\":5}")
                .andExpect(jsonPath("$.message").value("success"));
        mvc.perform(get("/clustering/tasks/" + id)).andExpect(jsonPath("$.taskName").value("second"))
                .andExpect(jsonPath("$.kK").value(5));

        List<TaskInfo> byCreator = taskService.getTaskByCreator(creator);
        assertEquals(1, byCreator.size());
        assertEquals(id, byCreator.get(0).getTaskId());
        // The subject lookup works here because portraitSubject was given the same unique string
        // as creator.
        assertEquals(id, taskInfoMapper.findTaskBySubject(creator).get(0).getTaskId());

        // A file inside the run folder shows that deleting the task removes the folder and its
        // contents, not just an empty directory.
        HDFSUtil.createFile(OUTPUT + id + "_0/labels", "1 [0.1,0.2]\n");
        mvc.perform(delete("/clustering/tasks/" + id));
        assertNull(taskService.findTaskById(id));
        assertFalse(HDFSUtil.isExists(OUTPUT + id + "_0"));
    }

    @Test
    void progressReadsNotStartedStoppedAndFinished() throws Exception {
        int id = createTask("{\"taskName\":\"t\",\"kMaxIterations\":10}");
        // A jsonPath filter returns a list, so contains checks that exactly one matching task has
        // this progress.
        mvc.perform(get("/clustering/tasks")).andExpect(jsonPath("$[?(@.taskId==" + id + ")].progress", contains("未启动")));
        mvc.perform(get("/clustering/tasks/" + id)).andExpect(jsonPath("$.progress").value("未启动"));

        // An empty _STOP file alone turns progress into "被终止", even for a task that never ran.
        HDFSUtil.createFile(OUTPUT + id + "_0/_STOP", "");
        mvc.perform(get("/clustering/tasks/" + id)).andExpect(jsonPath("$.progress").value("被终止"));

        // The _STOP file is still there, yet progress reads "100%" once the finish time and flag 1
        // are stored, so the finished state comes first.
        taskService.updateFinishTime(id, new Timestamp(System.currentTimeMillis()), 1);
        mvc.perform(get("/clustering/tasks")).andExpect(jsonPath("$[?(@.taskId==" + id + ")].progress", contains("100%")));
        mvc.perform(get("/clustering/tasks/" + id)).andExpect(jsonPath("$.progress").value("100%"))
                .andExpect(jsonPath("$.isFinished").value(1));
    }

    @Test
    void metaNamesTheAttributesAfterTheClusterColumn() throws Exception {
        int id = newTaskWithOutput();
        // With no meta file and no run output, the endpoint lists only the cluster column.
        mvc.perform(get("/clustering/tasks/" + id + "/meta")).andExpect(jsonPath("$.meta[*].name", contains("聚类类别")));
        // no meta file: the attributes are numbered
        assertEquals(List.of("聚类类别", 1, 2), FileReadUtil.getMeta(FileReadUtil.getMetaValuePath(dataset.toString())
                .get("metaPath"), 2).stream().map(column -> column.get("name")).toList());

        // The name is the first space-separated token of each line, so "age 年龄" gives "age", and a
        // line with only a name also works. Indexes start at 0 with the cluster column.
        Files.writeString(dataset.resolve("meta"), "age 年龄\nincome\n");
        mvc.perform(get("/clustering/tasks/" + id + "/meta"))
                .andExpect(jsonPath("$.meta[*].name", contains("聚类类别", "age", "income")))
                .andExpect(jsonPath("$.meta[*].index", contains(0, 1, 2)));
    }

    @Test
    void labelsAreReadAndAnnotatedOnlyAfterTheRunFinished() throws Exception {
        int id = newTaskWithOutput();
        String folder = OUTPUT + id + "_0";
        HDFSUtil.createFile(folder + "/labels", "3 [0.1,0.2]\n5 [0.9,0.8]\n");
        // Strict JSON comparison: each center id in the labels file maps to an empty name until it
        // is annotated.
        mvc.perform(get("/clustering/tasks/" + id + "/labels")).andExpect(content().json("{\"3\":\"\",\"5\":\"\"}", true));

        // clusteredPoints/_SUCCESS is not there yet: annotation is refused and the file stays
        call(post("/clustering/tasks/" + id + "/labels"), "{\"3\":\"young\"}").andExpect(content().string(""));
        mvc.perform(get("/clustering/tasks/" + id + "/labels")).andExpect(content().json("{\"3\":\"\",\"5\":\"\"}", true));

        HDFSUtil.createFile(folder + "/clusteredPoints/_SUCCESS", "");
        // The response echoes only the names that were sent. Cluster 5 got no name, so it takes
        // its own id as its name, and the file is rewritten in the form "id name [center]".
        call(post("/clustering/tasks/" + id + "/labels"), "{\"3\":\"young\"}").andExpect(content().json("{\"3\":\"young\"}"));
        mvc.perform(get("/clustering/tasks/" + id + "/labels"))
                .andExpect(content().json("{\"3\":\"young\",\"5\":\"5\"}", true));
        assertEquals("3 young [0.1,0.2]\n5 5 [0.9,0.8]\n", Files.readString(Path.of(folder, "labels")));
    }

    @Test
    void stopSignalsWriteTheirStopFiles() throws Exception {
        int id = newTaskWithOutput();
        // Stopping the run writes _STOP in the run folder. Stopping labeling writes _STOP in its
        // labeledData subfolder.
        mvc.perform(delete("/clustering/tasks/" + id + "/status")).andExpect(jsonPath("$.message").value("success"));
        assertTrue(HDFSUtil.isExists(OUTPUT + id + "_0/_STOP"));
        mvc.perform(delete("/clustering/tasks/" + id + "/labels")).andExpect(jsonPath("$.message").value("success"));
        assertTrue(HDFSUtil.isExists(OUTPUT + id + "_0/labeledData/_STOP"));
    }

    @Test
    void visualizationReadsThePointsFile() throws Exception {
        int id = newTaskWithOutput();
        Files.writeString(dataset.resolve("meta"), "x\ny\n");
        // The header line "3,5" gives the categories, read as the numbers 3.0 and 5.0. The three
        // lines after it give the three dataPoints, so dataPoints[1] is the "5,0.9,0.8" row.
        HDFSUtil.createFile(OUTPUT + id + "_0/visualize/points", "3,5\n3,0.1,0.2\n5,0.9,0.8\n5,1.0,1.0\n");
        mvc.perform(get("/clustering/tasks/" + id + "/visualization"))
                .andExpect(jsonPath("$.categories", contains(3.0, 5.0)))
                .andExpect(jsonPath("$.dataPoints[1]", contains(5.0, 0.9, 0.8)))
                .andExpect(jsonPath("$.dataPoints.length()").value(3))
                .andExpect(jsonPath("$.meta[*].name", contains("聚类类别", "x", "y")));
    }

    @Test
    void featuresAndPredictDenormalizeWhatTheRunWrote() throws Exception {
        int id = newTaskWithOutput();
        String folder = OUTPUT + id + "_0";
        // Until the run files exist, the endpoint answers with a message instead of data.
        mvc.perform(get("/analysis/features/" + id)).andExpect(jsonPath("$.message").value("file does not exist"));

        // Each minMax line is "attribute min max": attribute 0 spans 0 to 10 and attribute 1 spans
        // 100 to 200.
        HDFSUtil.createFile(folder + "/minMax/part-r-00000", "0 0.0 10.0\n1 100.0 200.0\n");
        HDFSUtil.createFile(folder + "/labels", "3 young [0.1,0.2]\n5 [0.9,0.8]\n");
        // Each line is "cluster attribute min max sum count", in normalized units. Cluster 3,
        // attribute 0, max 0.2 gives 0 + 0.2 × 10 = 2. Cluster 3, attribute 1, average 0.4 / 2 =
        // 0.2 gives 100 + 0.2 × 100 = 120. Cluster 5, attribute 1, min 0.7 gives 170. All come
        // back as strings with no trailing decimals.
        HDFSUtil.createFile(folder + "/analysis/minMaxSumCount/part-r-00000",
                "3 0 0.0 0.2 0.2 2\n3 1 0.1 0.3 0.4 2\n5 0 0.8 1.0 1.8 2\n5 1 0.7 0.9 1.6 2\n");
        mvc.perform(get("/analysis/features/" + id))
                .andExpect(jsonPath("$.message").value("success"))
                .andExpect(jsonPath("$.data.3.0.min").value("0"))
                .andExpect(jsonPath("$.data.3.0.max").value("2"))
                .andExpect(jsonPath("$.data.3.1.avg").value("120"))
                .andExpect(jsonPath("$.data.5.1.min").value("170"))
                .andExpect(jsonPath("$.meta[*].index", contains(1, 2)));

        // "8,175" normalizes to (0.8, 0.75), which is nearest to center (0.9, 0.8), so the answer
        // is cluster 5. That center denormalized is 9 and 100 + 0.8 × 100 = 180, which gives
        // "9,180".
        call(post("/analysis/predict/" + id), "{\"point\":\"8,175\"}").andExpect(jsonPath("$.pointNum").value("5"))
                .andExpect(jsonPath("$.point").value("9,180"));
        // "2,115" normalizes to (0.2, 0.15), nearest to center (0.1, 0.2) of cluster 3, whose name
        // in the labels file is "young".
        call(post("/analysis/predict/" + id), "{\"point\":\"2,115\"}").andExpect(jsonPath("$.labelName").value("young"));
        // a point of another dimension count than the centers has no prediction
        call(post("/analysis/predict/" + id), "{\"point\":\"1,2,3\"}").andExpect(content().string(""));
    }

    @Test
    void readLabeledDataPagesWithAndWithoutClusterFilter() throws Exception {
        String labeled = dataset.resolve("labeledData").toString();
        Files.writeString(dataset.resolve("meta"), "x\ny\n");
        // The first line is the total row count. Each later line is "cluster,count": 2 rows in
        // cluster 3 and 3 in cluster 7.
        HDFSUtil.createFile(labeled + "/lineNum", "5\n3,2\n7,3\n");
        // Each row is "cluster,x,y". The x and y names come from the meta file.
        HDFSUtil.createFile(labeled + "/part-m-00000", "3,1,1\n7,8,9\n3,2,2\n7,9,9\n7,9,8\n");
        String meta = dataset.resolve("meta").toString();

        // Unfiltered, the arguments (2, 2) return the second and third rows. iTotalRecords is
        // taken from the first line of lineNum.
        Map<String, Object> page = searchService.readLabeledData(labeled, 2, 2, meta, null);
        assertEquals("5", page.get("iTotalRecords"));
        assertEquals(List.of(Map.of("聚类类别", "7", "x", "8", "y", "9"), Map.of("聚类类别", "3", "x", "2", "y", "2")),
                page.get("aaData"));

        // Filtered to cluster 7, the same arguments return the second and third rows of that
        // cluster. The displayed total is 3, cluster 7's count in lineNum.
        page = searchService.readLabeledData(labeled, 2, 2, meta, "7");
        assertEquals("3", page.get("iTotalDisplayRecords"));
        assertEquals(List.of(Map.of("聚类类别", "7", "x", "9", "y", "9"), Map.of("聚类类别", "7", "x", "9", "y", "8")),
                page.get("aaData"));
    }
}
