/*
 * Plain bean carrying one clustering task's record: identity, name and description, the HDFS
 * dataset path and result table, creator and timestamps, progress, run count and completion flag,
 * and the k-means settings. TaskInfoMapper takes and returns it, and each accessor reads or writes
 * its field with no checks or conversion.
 */
package ouc.dataworker.bundle.mapred.clustering.pojo;

import java.sql.Timestamp;

// 执行任务池
public class TaskInfo {
	/**
	 * The fields have no access modifier, so classes in this package can read and write them
	 * directly without the setters; int and double fields read 0 until set.
	 */
	int taskId; // 任务唯一标识
	String taskName; // 任务名称
	String dataTableName; // 结果表名称
	String dataPrimaryKeyName; // 结果表主键
	String calculateModule; // 算法模块
	String creator; // 任务创建人
	/**
	 * Both timestamps are stored as given and stay null until set.
	 */
	Timestamp createTime; // 任务创建时间
	/**
	 * TaskInfoMapper.updateFinishTime passes finishTime and isFinished with a task id rather than
	 * a whole TaskInfo, so these two can be recorded apart from the other fields.
	 */
	Timestamp finishTime; // 任务计算完成时间
	String description; // 任务描述
	String datasetPath; // 数据在HDFS上的地址
	/**
	 * Progress is free text; nothing in this class restricts its format.
	 */
	String progress; // 任务进度

	String portraitSubject; // 人群主题
	/**
	 * The k-means settings have no range checks, so a zero or negative count, delta, iteration
	 * limit or threshold is kept as set.
	 */
	int kK; // Kmeans：聚类数量
	String kMeasure; // Kmeans：距离度量算法
	double kConvergenceDelta; // Kmeans：收敛误差
	int kMaxIterations; // 最大迭代次数
	double kClassificationThreshold; // Kmeans：分类阈值
	/**
	 * Held as an int rather than a boolean, so any integer value is kept.
	 */
	int isFinished; // 任务是否运行完成、成功
	int runTimes; // 任务运行次数

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getDataTableName() {
		return dataTableName;
	}

	public void setDataTableName(String dataTableName) {
		this.dataTableName = dataTableName;
	}

	public String getDataPrimaryKeyName() {
		return dataPrimaryKeyName;
	}

	public void setDataPrimaryKeyName(String dataPrimaryKeyName) {
		this.dataPrimaryKeyName = dataPrimaryKeyName;
	}

	public String getCalculateModule() {
		return calculateModule;
	}

	public void setCalculateModule(String calculateModule) {
		this.calculateModule = calculateModule;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Timestamp finishTime) {
		this.finishTime = finishTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDatasetPath() {
		return datasetPath;
	}

	public void setDatasetPath(String datasetPath) {
		this.datasetPath = datasetPath;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getPortraitSubject() {
		return portraitSubject;
	}

	public void setPortraitSubject(String portraitSubject) {
		this.portraitSubject = portraitSubject;
	}

	public int getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}

	public int getkK() {
		return kK;
	}

	public void setkK(int kK) {
		this.kK = kK;
	}

	public String getkMeasure() {
		return kMeasure;
	}

	public void setkMeasure(String kMeasure) {
		this.kMeasure = kMeasure;
	}

	public double getkConvergenceDelta() {
		return kConvergenceDelta;
	}

	public void setkConvergenceDelta(double kConvergenceDelta) {
		this.kConvergenceDelta = kConvergenceDelta;
	}

	public int getkMaxIterations() {
		return kMaxIterations;
	}

	public void setkMaxIterations(int kMaxIterations) {
		this.kMaxIterations = kMaxIterations;
	}

	public double getkClassificationThreshold() {
		return kClassificationThreshold;
	}

	public void setkClassificationThreshold(double kClassificationThreshold) {
		this.kClassificationThreshold = kClassificationThreshold;
	}

	public int getRunTimes() {
		return runTimes;
	}

	public void setRunTimes(int runTimes) {
		this.runTimes = runTimes;
	}

	/**
	 * Lists every field except dataTableName, dataPrimaryKeyName and portraitSubject; null
	 * references print as "null".
	 */
	@Override
	public String toString() {
		return "TaskInfo [taskId=" + taskId + ", taskName=" + taskName + ", calculateModule=" + calculateModule
				+ ", creator=" + creator + ", createTime=" + createTime + ", finishTime=" + finishTime
				+ ", description=" + description + ", datasetPath=" + datasetPath + ", progress=" + progress + ", kK="
				+ kK + ", kMeasure=" + kMeasure + ", kConvergenceDelta=" + kConvergenceDelta + ", kMaxIterations="
				+ kMaxIterations + ", kClassificationThreshold=" + kClassificationThreshold + ", isFinished="
				+ isFinished + ", runTimes=" + runTimes + "]";
	}

}
