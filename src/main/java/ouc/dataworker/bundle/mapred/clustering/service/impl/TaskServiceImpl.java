/*
 * Manages clustering task records by filling in lifecycle fields on a TaskInfo and passing it to
 * TaskInfoMapper for storage; the other methods forward straight to the mapper. A task starts
 * unfinished with zero runs, each rerun bumps its run count and restarts its clock, and
 * updateFinishTime records completion.
 */
package ouc.dataworker.bundle.mapred.clustering.service.impl;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ouc.dataworker.bundle.mapred.clustering.mapper.TaskInfoMapper;
import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;
import ouc.dataworker.bundle.mapred.clustering.service.TaskService;

/**
 * task service implemention
 */

@Service
public class TaskServiceImpl implements TaskService {

    @Autowired
    private TaskInfoMapper taskInfoMapper;

    @Override
    public int createTask(TaskInfo taskInfo) {
        
        // New tasks are stamped with the current time, marked unfinished (0) and given zero runs,
        // whatever the caller had set.
        Timestamp createTime = new Timestamp(System.currentTimeMillis());
        taskInfo.setCreateTime(createTime);
        taskInfo.setIsFinished(0);
        taskInfo.setRunTimes(0);
        taskInfoMapper.createTask(taskInfo);
        // The id is read back from the same object after the insert, so the mapper must write the
        // generated key into taskInfo; otherwise this returns whatever id it held before.
        int taskId = taskInfo.getTaskId();
        return taskId;
    }

    @Override
    public void deleteTask(int taskId) {
        
        taskInfoMapper.deleteTask(taskId);
    }

    @Override
    public void updateTaskInfo(TaskInfo taskInfo) {
        
        taskInfoMapper.updateTaskInfo(taskInfo);
    }

    @Override
    public void rerunTask(TaskInfo taskInfo) {
        // A rerun reuses the same record: for example runTimes 2 becomes 3, the creation time
        // moves to now and the finish time is cleared until updateFinishTime sets it again.
        taskInfo.setIsFinished(0);
        int runTimes = taskInfo.getRunTimes() + 1;
        taskInfo.setRunTimes(runTimes);
        taskInfo.setCreateTime(new Timestamp(System.currentTimeMillis()));
        taskInfo.setFinishTime(null);
        taskInfoMapper.rerunTask(taskInfo);
    }

    @Override
    public void updateFinishTime(int taskId, Timestamp time, int isFinished) {
        
        taskInfoMapper.updateFinishTime(taskId, time, isFinished);
    }

    @Override
    public TaskInfo findTaskById(int taskId) {
        
        return taskInfoMapper.findTaskById(taskId);
    }

    @Override
    public List<TaskInfo> getTaskByCreator(String creator) {
        return taskInfoMapper.findTaskByCreator(creator);
    }

    @Override
    public List<TaskInfo> getAllTask() {
        return taskInfoMapper.getAllTask();
    }
}
