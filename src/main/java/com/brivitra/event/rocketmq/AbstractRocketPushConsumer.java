/*
 * Base for push-mode consumers, with setup split across two calls. register, from the parent, only
 * stores the listener, because doRegister here does nothing. listening then sets the message
 * model, subscribes, attaches the listener and starts the MQPushConsumer that the subclass
 * supplies. listening must follow register, or getListener throws IllegalStateException before the
 * consumer is touched.
 */
package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;

public abstract class AbstractRocketPushConsumer extends AbstractRocketConsumer implements RocketPushConsumer {

    public AbstractRocketPushConsumer(RocketConfig config) {
        super(config);
    }

    /**
     * 获取rocket mq push 消费者.
     * @return rocket mq push 消费者
     */
    protected abstract MQPushConsumer getConsumer();

    @Override
    public void listening() {
        MQPushConsumer consumer = getConsumer();
        RocketConfig config = getConfig();
        MessageListener listener = getListener();

        // Only DefaultMQPushConsumer exposes the message model setter; a config without a model
        // keeps the consumer's default (clustering).
        if (consumer instanceof DefaultMQPushConsumer && config.getMessageModel() != null) {
            ((DefaultMQPushConsumer) consumer).setMessageModel(config.getMessageModel());
        }

        try {
            // Subscription comes before start; a client exception here is rethrown unchecked, so
            // start is never reached. With DefaultRocketConfig, a blank topic or blank tags also
            // throws at this point.
            consumer.subscribe(config.getTopic(), config.getTags());
        } catch (MQClientException e) {
            throw new IllegalStateException("rocket mq consumer 订阅失败", e);
        }

        // The orderly check comes first, so a listener that implements both listener interfaces is
        // registered as orderly.
        if (listener instanceof MessageListenerOrderly) {
            consumer.registerMessageListener((MessageListenerOrderly) listener);
        } else if (listener instanceof MessageListenerConcurrently) {
            consumer.registerMessageListener((MessageListenerConcurrently) listener);
        } else {
            throw new IllegalStateException("rocket mq consumer 注册了无法识别的监听器");
        }

        try {
            // Start runs last, once the model, subscription and listener are all in place.
            consumer.start();
        } catch (MQClientException e) {
            throw new IllegalStateException("rocket mq consumer 启动失败", e);
        }
    }

    /**
     * Left empty so that register only records the listener; all consumer setup waits for
     * listening.
     */
    @Override
    protected void doRegister() {

    }
}
