/*
 * Plain bean linking one clustering result table to the task that produced it. The cluster labels
 * and the count for each label are both held as strings, so their list format is set by whatever
 * code fills them.
 */
package ouc.dataworker.bundle.mapred.clustering.pojo;

// 结果表关联的任务清单
public class TaskLabels {
	int taskId; // 任务唯一标识
	String dataTableName;		// 结果表
	String taskName;			// 结果表关联的任务
	String labels;				// 数据对应的聚类标签
	String labelsNum;			// 标签对应的数量
	
	public int getTaskId() {
		return taskId;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public String getDataTableName() {
		return dataTableName;
	}
	public void setDataTableName(String dataTableName) {
		this.dataTableName = dataTableName;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public String getLabels() {
		return labels;
	}
	public void setLabels(String labels) {
		this.labels = labels;
	}
	public String getLabelsNum() {
		return labelsNum;
	}
	public void setLabelsNum(String labelsNum) {
		this.labelsNum = labelsNum;
	}
}
