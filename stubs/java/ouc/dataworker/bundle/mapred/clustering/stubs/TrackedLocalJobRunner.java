package ouc.dataworker.bundle.mapred.clustering.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.security.Credentials;

/**
 * 替身（stub）：代替 Hadoop 集群（YARN）的作业列表。
 * 作业照常由 Hadoop 本地模式的 LocalJobRunner 在本 JVM 中运行；本地运行器的 getAllJobs() 返回 null，
 * 本类记住本 JVM 中提交过的作业，让 getAllJobs() 返回它们的真实状态，并以提交时间作为开始时间。
 */
public class TrackedLocalJobRunner extends LocalJobRunner {

    /**
     * 每个 Cluster/JobClient 都新建一个运行器，而 LocalJobRunner 自己的作业表是私有的，
     * 所以记录是静态的，并记下每个作业归哪个运行器所有
     */
    private static final Map<JobID, Submitted> SUBMITTED = new ConcurrentHashMap<>();

    public TrackedLocalJobRunner(Configuration conf) throws IOException {
        super(conf);
    }

    @Override
    public JobStatus submitJob(JobID jobid, String jobSubmitDir, Credentials credentials) throws IOException {
        // Start time here is read before LocalJobRunner.submitJob runs, so it is the submission
        // time, not when the job actually began running.
        long startTime = System.currentTimeMillis();
        JobStatus status = super.submitJob(jobid, jobSubmitDir, credentials);
        SUBMITTED.put(jobid, new Submitted(this, startTime));
        return status;
    }

    @Override
    public JobStatus[] getAllJobs() {
        List<JobStatus> all = new ArrayList<>();
        // Unlike a cluster's full list, this shows only jobs submitted through this class in this
        // JVM, and no entry is ever removed.
        for (Map.Entry<JobID, Submitted> entry : SUBMITTED.entrySet()) {
            JobStatus status = entry.getValue().runner.getJobStatus(entry.getKey());
            if (status != null) {
                all.add(new StartedJobStatus(status, entry.getValue().startTime));
            }
        }
        return all.toArray(new JobStatus[0]);
    }

    private static class Submitted {
        final LocalJobRunner runner;
        final long startTime;

        Submitted(LocalJobRunner runner, long startTime) {
            this.runner = runner;
            this.startTime = startTime;
        }
    }

    /**
     * 本地运行器的状态开始时间为 0，而 setStartTime 是 protected 的：复制一份并在子类中设置
     */
    private static class StartedJobStatus extends JobStatus {
        StartedJobStatus(JobStatus status, long startTime) {
            super(status.getJobID(), status.getSetupProgress(), status.getMapProgress(), status.getReduceProgress(),
                    status.getCleanupProgress(), status.getState(), status.getPriority(), status.getUsername(),
                    status.getJobName(), status.getJobFile(), status.getTrackingUrl());
            setStartTime(startTime);
            setFinishTime(status.getFinishTime());
        }
    }
}
