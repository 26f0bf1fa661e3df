package com.brivitra.event.rocketmq;

/**
 * description: rocket mq push模式消费者.<br>
 */
public interface RocketPushConsumer extends RocketConsumer{

    /**
     * 监听消息.
     */
    void listening();
}
