/*
 * Bean for one row of a task's result table: the primary key of a data row and the id of the
 * cluster it was assigned to.
 */
package ouc.dataworker.bundle.mapred.clustering.pojo;

// 聚类结果表中的一行：数据主键与其所属聚类
public class DataLabels {
	String primaryKey; // 原始数据主键
	String labelsId; // 所属聚类中心id

	public String getPrimaryKey() {
		return primaryKey;
	}
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}
	public String getLabelsId() {
		return labelsId;
	}
	public void setLabelsId(String labelsId) {
		this.labelsId = labelsId;
	}
}
