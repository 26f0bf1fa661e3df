package com.brivitra.event.rocketmq;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Starts the real RocketMQ name server and broker (rocketmq-namesrv and rocketmq-broker from Maven
 * Central) in this process on free 127.0.0.1 ports, with a temp store; one per JVM, stopped at exit.
 */
public final class LocalRocketMq {

    private static LocalRocketMq instance;

    private final BrokerController broker;

    private final String address;

    private LocalRocketMq() throws Exception {
        File dir = Files.createTempDirectory("rocketmq").toFile();
        System.setProperty("rocketmq.client.localOffsetStoreDir", new File(dir, "offsets").getPath());
        // The broker's own launcher sets this; without it the name server drops the broker's topics.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();
        address = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(address);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        int port;
        do {
            // the broker listens on port - 2 as well
            port = freePort();
        } while (!isFree(port - 2));
        brokerNetty.setListenPort(port);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir.getPath());
        storeConfig.setStorePathCommitLog(new File(dir, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(8 * 1024 * 1024);
        storeConfig.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.shutdown();
            namesrv.shutdown();
        }));
    }

    /**
     * The running name server and broker, started on first use.
     */
    public static synchronized LocalRocketMq get() throws Exception {
        if (instance == null) {
            instance = new LocalRocketMq();
        }
        return instance;
    }

    /**
     * Name server address for producers and consumers.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Creates topics with four queues and publishes their routes at once, so that consumers get
     * their queues when they start rather than at the next rebalance.
     */
    public void createTopics(String... topics) {
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        }
        broker.registerBrokerAll(true, false, true);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
