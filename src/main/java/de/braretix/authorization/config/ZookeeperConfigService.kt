package de.braretix.authorization.config

import org.apache.curator.framework.CuratorFramework
import org.springframework.stereotype.Service

/**
 * Writes settings into ZooKeeper, where Spring Cloud Zookeeper config reads them from.
 */
@Service
class ZookeeperConfigService(private val curatorFramework: CuratorFramework) {

    /**
     * Creates the node, with missing parents, or overwrites its value.
     */
    fun store(path: String, value: String) {
        // orSetData lets repeated stores overwrite the node, so the last value wins; the value is
        // written as UTF-8 bytes.
        curatorFramework.create().orSetData().creatingParentsIfNeeded().forPath(path, value.toByteArray())
    }
}
