/*
 * Declares MyBatis operations on a clustering result table chosen by taskId, covering its creation
 * and removal and the bulk insert of DataLabels rows.
 */
package ouc.dataworker.bundle.mapred.clustering.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

import ouc.dataworker.bundle.mapred.clustering.pojo.DataLabels;

@Mapper
public interface DataLabelsMapper {
	/**
	 * 创建聚类结果表
	 */
    void createTable(@Param("taskId") int taskId);
    
    /**
	 * 删除聚类结果表
	 */
    void dropTable(@Param("taskId") int taskId);

    /**
     * 将结果批量插入到结果表中
     */
    void insertBatch(@Param("list") List<DataLabels> allResults, @Param("taskId") int taskId);
}
