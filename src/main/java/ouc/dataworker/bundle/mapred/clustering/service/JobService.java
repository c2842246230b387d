/*
 * Derives a clustering task's progress text from Hadoop JobStatus entries. Job names are a stage
 * prefix followed by "taskId_runTimes", and the bdc stage appends "_iteration". getJobByName finds
 * one job per stage, and getJobProgress scans the stages in order. Progress is spread over
 * maxIterations + 5 equal slots: FindMinMax, Normalization and seq take slots 0 to 2, bdc
 * iteration k starts after k + 2 slots, and cd and ana take the last two. A missing output
 * directory, a _STOP marker, or a failed or killed job ends the scan with a status word instead of
 * a percentage.
 */
package ouc.dataworker.bundle.mapred.clustering.service;

import java.io.IOException;
import java.text.NumberFormat;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobStatus;
import org.springframework.stereotype.Service;

import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.util.HDFSUtil;
import ouc.dataworker.bundle.mapred.clustering.util.PropertyUtil;

/**
 * 该类用于封装和算法的Job相关操作
 */
@Service
public class JobService {
    /*
     * 根据job名查找job
     * bdc阶段同一前缀的job会有多次（名字后加“_迭代序号”），多次中取出开始时间最大的
     */
    public JobStatus getJobByName(JobStatus[] jobStatus, String jobName){
        JobStatus job = null;
        // Names without the bdc prefix need an exact match, and the first one in the array wins.
        // Bdc names match any job whose name contains jobName + "_", and the one with the largest
        // start time wins, so between "..._2" started at 100 and "..._3" started at 200 the latter
        // is returned. Returns null when nothing matches.
        if(jobName.indexOf(PropertyUtil.getProperty("jobprefix_bdc"))==-1) { //非bdc阶段 按名字找一个
            for (int i = 0; i < jobStatus.length; i++) {
                if (jobStatus[i].getJobName().equals(jobName)) {
                    job = jobStatus[i];
                    break;
                }
            }
        }else { //bdc阶段
            long startTime=0L; //初始开始时间为0
            for (int i = 0; i < jobStatus.length; i++) {
                if (jobStatus[i].getJobName().indexOf(jobName+"_")!=-1 && jobStatus[i].getStartTime()>startTime) { //匹配 job名_迭代序号
                    startTime=jobStatus[i].getStartTime();
                    job = jobStatus[i];
                }
            }
        }
        return job;
    }

    /**
     * 获得当前任务进度
     * @param jobsStatus
     * @param taskInfo
     * @return
     * @throws IOException
     */
    public String getJobProgress(JobStatus[] jobsStatus, TaskInfo taskInfo) throws IOException {
        // Percent format in the default locale with no decimals, so 0.313 prints as "31%".
        NumberFormat percentFormat=NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
        percentFormat.setMaximumIntegerDigits(3);
        percentFormat.setMinimumFractionDigits(0);
        percentFormat.setMinimumIntegerDigits(1);
        String progress="0%";
        // 任务的状态:未启动、被终止、任务失败、各阶段进度
        if(taskInfo.getIsFinished()==1) {
            //100%
            progress="100%";
        } else {
            int taskId=taskInfo.getTaskId();
            int runTimes=taskInfo.getRunTimes();
            int maxIterations=taskInfo.getkMaxIterations();
            String folderName = taskId + "_" + runTimes;
            // output_path and "taskId_runTimes" are joined with no separator between them.
            Path path = new Path(PropertyUtil.getProperty("output_path") + folderName);
            FileSystem fileSystem = FileSystem.newInstance(HDFSUtil.getConfig()); //用于检查任务输出目录
            boolean isPathExist=fileSystem.isDirectory(path);
            fileSystem.close();
            //clustering的前缀，对应着任务执行步骤。  find_minmax/normalization/seq_iter/bdc_iter/CD/baseana
            String[] jobNamePrefix={"FindMinMax","Normalization",PropertyUtil.getProperty("jobprefix_seq"),PropertyUtil.getProperty("jobprefix_bdc"),PropertyUtil.getProperty("jobprefix_cd"),PropertyUtil.getProperty("jobprefix_ana")};
            if(!isPathExist) { //文件路径不存在，则未启动
                progress = "未启动";
                return progress;
            }else { //判断output_path+folderName下是否有_STOP
                boolean flag=HDFSUtil.isExists(PropertyUtil.getProperty("output_path")+folderName+"/_STOP");
                if(flag) {
                    progress = "被终止";
                    return progress;
                }else{ //依次查找各阶段的job，进度取最后找到的job
                    // The result is the progress of the last stage, in prefix order, whose job was
                    // found and is running, preparing or succeeded; a failed or killed job at any
                    // stage returns at once.
                    for(int j=0;j<jobNamePrefix.length;j++) {
                        JobStatus job=getJobByName(jobsStatus,jobNamePrefix[j]+folderName);
                        if (job!=null){
                            //需要区分失败、运行状态、成功等
                            if(job.getRunState() == JobStatus.FAILED || job.getRunState() == JobStatus.KILLED) { //被终止
                                if(job.getRunState() == JobStatus.KILLED){
                                    progress = "被终止";
                                    return progress;
                                }else{
                                    progress = "任务失败";
                                    return progress;
                                }
                            }else{
                                if(j==3) {
                                    String jobName = job.getJobName();
                                    // The iteration number is what remains of the job name after
                                    // prefix, folder name and underscore are stripped, so a suffix
                                    // of "3" gives 3.
                                    int iteration = Integer.parseInt(jobName.replace(jobNamePrefix[j] + folderName + "_", ""));
                                    float jobProgress=0.0f;
                                    if(job.getRunState() == JobStatus.SUCCEEDED) {
                                        jobProgress=1.0f;
                                    }else { //bdc阶段未完成，按map和reduce进度加权
                                        float mapProgress=job.getMapProgress();
                                        float reduceProgress=job.getReduceProgress();
                                        // Unfinished bdc jobs weight map progress by 0.4 and
                                        // reduce progress by 0.6: map 1.0 and reduce 0.5 give 0.7,
                                        // and with iteration 3 and maxIterations 10 the total is
                                        // (0.7 + 3 + 2) / 15, about 31%.
                                        jobProgress=mapProgress*0.4f+reduceProgress*0.6f;
                                    }
                                    float totalProgress=(jobProgress+iteration+2)*(1f/(maxIterations+5));
                                    progress=percentFormat.format(totalProgress);
                                } else {
                                    if(job.getRunState() == JobStatus.RUNNING || job.getRunState() == JobStatus.PREP || job.getRunState() == JobStatus.SUCCEEDED) {
                                        float jobProgress=0.0f;
                                        if(job.getRunState() == JobStatus.RUNNING || job.getRunState() == JobStatus.PREP) {
                                            // Stages other than bdc count only map progress while
                                            // running or preparing.
                                            jobProgress = job.getMapProgress();
                                        }
                                        else {
                                            if(job.getRunState() == JobStatus.SUCCEEDED) {
                                                jobProgress = 1.0f;
                                            }
                                        }
                                        float totalProgress=0.0f;// 总进度
                                        // 0 FindMinMax,1 Normalization,2 seq,4 cd,5 ana
                                        if(j==0||j==1||j==2) {
                                            // With maxIterations 10, Normalization at half map
                                            // progress gives (0.5 + 1) / 15 = 10%.
                                            totalProgress = (jobProgress + j) * (1f / (maxIterations + 5));
                                        }
                                        else { // cd、ana排在所有bdc迭代之后
                                            // cd and ana come after all bdc iterations, in slots
                                            // maxIterations+3 and maxIterations+4.
                                            if (j==4||j==5) {
                                                // With maxIterations 10, a succeeded cd job gives (1
                                                // + 10 + 4 - 1) / 15, about 93%, and a succeeded ana
                                                // job gives (1 + 10 + 5 - 1) / 15 = 100%.
                                                totalProgress = (jobProgress+maxIterations+j-1.0f) * (1f / (maxIterations + 5));
                                            }
                                        }
                                        progress = percentFormat.format(totalProgress);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if(taskInfo.getIsFinished()==1) {
            //100%
            progress="100%";
        }
        return progress;
    }
}
