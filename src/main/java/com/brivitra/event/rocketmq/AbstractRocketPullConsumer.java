/*
 * Base for pull-mode consumers. register, from the parent, stores the listener and then calls
 * doRegister, which starts the MQPullConsumer that the subclass supplies. A start failure is
 * rethrown as IllegalStateException. Pull consumption itself is not supported: execute fails on
 * every call and points callers to push mode.
 */
package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.exception.MQClientException;

/**
 * description: 抽象RocketMq pull模式消费者.<br>
 */
public abstract class AbstractRocketPullConsumer extends AbstractRocketConsumer implements RocketPullConsumer {

    public AbstractRocketPullConsumer(RocketConfig config) {
        super(config);
    }

    /**
     * 获取rocket mq pull 消费者.
     *
     * @return rocket mq pull 消费者
     */
    protected abstract MQPullConsumer getConsumer();


    @Override
    public void execute() {
        throw new IndexOutOfBoundsException("rocket mq pull 模式未实现，请使用push模式");
    }

    @Override
    protected void doRegister() {

        MQPullConsumer consumer = getConsumer();

        try {
            consumer.start();
        } catch (MQClientException e) {
            throw new IllegalStateException("rocket mq consumer 启动失败", e);
        }
    }
}
