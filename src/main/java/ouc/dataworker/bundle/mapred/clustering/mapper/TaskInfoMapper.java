/*
 * Declares MyBatis operations over clustering task records carried as TaskInfo, from creation and
 * rerun through updates and deletion to lookups that return one task or a list. Only
 * updateFinishTime names its parameters with @Param, so its mapped statement sees them as taskId,
 * finishTime and isFinished.
 */
package ouc.dataworker.bundle.mapred.clustering.mapper;

import java.sql.Timestamp;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import ouc.dataworker.bundle.mapred.clustering.pojo.TaskInfo;

public interface TaskInfoMapper {
	/**
	 * 创建新任务
	 */
    int createTask(TaskInfo taskInfo);
    
    /**
	 * 重跑任务
	 */
    void rerunTask(TaskInfo taskInfo);
    
    /**
     * 更新任务信息
     */
    void updateTaskInfo(TaskInfo taskInfo);
    
    /**
     * 任务执行记录结束时间、完成状态
     */
    void updateFinishTime(@Param("taskId") int taskId, @Param("finishTime") Timestamp finishTime, @Param("isFinished") int isFinished);
    
    /**
	 * 删除任务
	 */
    void deleteTask(int taskId);
    
    /**
	 * 通过任务号查询任务
	 * @param taskId 任务号
	 */
    TaskInfo findTaskById(int taskId);
    
    /**
	 * 通过创建人查询任务
	 * @param creator 任务创建人
	 */
    List<TaskInfo> findTaskByCreator(String creator);
    
    /**
	 * 通过人群主题查询任务
	 * @param portraitSubject 人群主题
	 */
    List<TaskInfo> findTaskBySubject(String portraitSubject);
    
    /**
	 * 获取所有聚类任务
	 */
    List<TaskInfo> getAllTask();
}
