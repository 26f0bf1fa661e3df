/*
 * Wraps a caller-supplied MQProducer and RocketConfig for AbstractRocketProducer, which reaches
 * them through the two overriding getters. Both are checked for null at construction, so neither
 * getter can return null.
 */
package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.producer.MQProducer;

/**
 * description: 默认rocket mq 生产者.<br>
 */
public class DefaultRocketProducer extends AbstractRocketProducer {

    /**
     * rocket mq 消息生产者
     */
    private final MQProducer producer;

    /**
     * rocket mq 配置
     */
    private final RocketConfig config;

    /**
     * The producer is checked before the config, so when both are null the message names the
     * producer.
     */
    public DefaultRocketProducer(MQProducer producer, RocketConfig config) {
        if (producer == null) {
            throw new IllegalArgumentException("producer is null!");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is null!");
        }
        this.producer = producer;
        this.config = config;
    }

    @Override
    protected MQProducer getMqProducer() {
        return producer;
    }

    @Override
    protected RocketConfig getConfig() {
        return config;
    }


}
