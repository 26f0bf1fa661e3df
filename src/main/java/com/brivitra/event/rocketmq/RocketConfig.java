package com.brivitra.event.rocketmq;

import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * description: rocket mq 配置
 */
public interface RocketConfig {

    /**
     * get topic.
     * @return topic
     */
    String getTopic();

    /**
     * get tags.
     * @return tags
     */
    String getTags();

    /**
     * 获取消息模式.
     * @return 广播/集群
     */
    MessageModel getMessageModel();

    /**
     * 获取消息重试次数.
     * @return 消息重试次数
     */
    int getRetryTimes();
}
