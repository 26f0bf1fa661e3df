package com.brivitra.event.rocketmq;

/**
 * description: rocket mq pull模式消费者.<br>
 */
public interface RocketPullConsumer {

    /**
     * 执行.
     */
    void execute();
}
