package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.consumer.listener.MessageListener;

/**
 * description: 抽象rocket mq 消费者.<br>
 */
public abstract class AbstractRocketConsumer implements RocketConsumer {

    private MessageListener listener;

    private final RocketConfig config;

    /**
     * A null config is rejected here, so getConfig() never returns null to subclasses.
     */
    protected AbstractRocketConsumer(RocketConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.config = config;
    }

    /**
     * get rocket mq 配置.
     * @return rocket mq 配置
     */
    protected RocketConfig getConfig() {
        return config;
    }

    /**
     * 注册消费者到rocket mq.
     */
    protected abstract void doRegister();

    /**
     * The listener is stored before doRegister() runs, so subclass registration can already read
     * it through getListener().
     */
    @Override
    public void register(MessageListener listener) {
        this.listener = listener;
        doRegister();
    }

    /**
     * 获取rocket mq 消费监听器.
     * @return rocket mq 消费监听器
     */
    protected MessageListener getListener() {
        // Fails until register() has been called with a non-null listener.
        if (listener == null) {
            throw new IllegalStateException("consumer 未注册 listener");
        }
        return listener;
    }

}
