package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * description: rocket mq 消息发送和订阅工厂.<br>
 */
public interface RocketFactory {

    /**
     * 创建事件消息生产者.
     * @param producerGroup 生产者组
     * @param serverAddress rocket mq 服务器地址
     * @param topic topic
     * @param tags tags
     * @return 事件消息生产者
     */
    RocketProducer createProducer(String producerGroup, String serverAddress, String topic, String tags);

    /**
     * 创建push模式的事件消息消费者， 默认使用消息的集群模式.
     * @param consumerGroup 消费者组
     * @param serverAddress rocket mq 服务器地址
     * @param topic topic
     * @param tags tags
     * @param listener 消息监听器
     * @return push模式事件消息消费者
     */
    RocketPushConsumer createPushConsumer(String consumerGroup, String serverAddress, String topic, String tags, MessageListener listener);

    /**
     * 创建push模式的事件消息消费者.
     * @param consumerGroup 消费者组
     * @param serverAddress rocket mq 服务器地址
     * @param topic topic
     * @param tags tags
     * @param listener 消息监听器
     * @param messageModel 消息模式（广播/集群）
     * @return push模式事件消息消费者
     */
    RocketPushConsumer createPushConsumer(String consumerGroup, String serverAddress, String topic, String tags, MessageListener listener, MessageModel messageModel);
}
