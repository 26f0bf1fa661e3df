/*
 * Supplies a caller-built MQPushConsumer to AbstractRocketPushConsumer. The superclass rejects a
 * null config before the null check for the consumer here runs.
 */
package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.MQPushConsumer;

/**
 * description: 默认rocket mq push方式消费者.<br>
 */
public class DefaultRocketPushConsumer extends AbstractRocketPushConsumer {

    private final MQPushConsumer consumer;

    public DefaultRocketPushConsumer(MQPushConsumer consumer, RocketConfig config) {
        super(config);
        if (consumer == null) {
            throw new IllegalArgumentException("consumer is null");
        }
        this.consumer = consumer;
    }

    @Override
    protected MQPushConsumer getConsumer() {
        return consumer;
    }

}
