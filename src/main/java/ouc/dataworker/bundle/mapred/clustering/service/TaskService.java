/*
 * Declares the task operations a service must offer: create, delete, update and rerun a task,
 * record its finish time and state, and look tasks up by id, by creator, or all together.
 */
package ouc.dataworker.bundle.mapred.clustering.service;

import java.sql.Timestamp;
import java.util.List;

import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;

/**
 * 任务API
 */
public interface  TaskService {
    public int createTask(TaskInfo taskInfo);
    public void deleteTask(int taskId);
    public void updateTaskInfo(TaskInfo taskInfo);
    public void rerunTask(TaskInfo taskInfo);
    public void updateFinishTime(int taskId, Timestamp timestamp,int isFinished);
    public TaskInfo findTaskById(int taskId);
    public List<TaskInfo>getTaskByCreator(String creator);
    public List<TaskInfo>getAllTask();
}
