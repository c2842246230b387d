/*
 * Spring Boot entry point that starts the clustering service and registers the MyBatis mapper
 * interfaces found in the clustering mapper package.
 */
package ouc.dataworker.bundle.mapred.clustering;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 聚类服务启动类
 */
@SpringBootApplication
@MapperScan("ouc.dataworker.bundle.mapred.clustering.mapper")
public class ClusteringApplication {
    public static void main(String[] args) {
        SpringApplication.run(ClusteringApplication.class, args);
    }
}
