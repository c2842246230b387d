package ouc.dataworker.bundle.mapred.clustering.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.protocol.ClientProtocol;
import org.apache.hadoop.mapreduce.protocol.ClientProtocolProvider;

/**
 * 替身（stub）：代替 Hadoop 集群（YARN）的客户端入口。
 * mapreduce.framework.name 为 local-tracked（见 mapred-site.xml）时返回 TrackedLocalJobRunner，
 * 其他取值返回 null，由 Hadoop 自己的提供者处理，真实集群的配置不会选中它。
 */
public class TrackedLocalClientProtocolProvider extends ClientProtocolProvider {

    public static final String FRAMEWORK_NAME = "local-tracked";

    @Override
    public ClientProtocol create(Configuration conf) throws IOException {
        // Unlike YARN's provider, this answers only to local-tracked and returns a local runner,
        // not a cluster client.
        if (!FRAMEWORK_NAME.equals(conf.get(MRConfig.FRAMEWORK_NAME))) {
            return null;
        }
        conf.setInt(MRJobConfig.NUM_MAPS, 1);
        return new TrackedLocalJobRunner(conf);
    }

    @Override
    public ClientProtocol create(InetSocketAddress addr, Configuration conf) {
        return null;
    }

    @Override
    public void close(ClientProtocol clientProtocol) {
    }
}
