package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.listener.MessageListener;

/**
 * description: RocketMq消息消费者.<br>
 */
public interface RocketConsumer {

    /**
     * 注册消费者到rocket mq，顺带注册消息监听器.
     * @param listener 消息监听器
     */
    void register(MessageListener listener);

}
