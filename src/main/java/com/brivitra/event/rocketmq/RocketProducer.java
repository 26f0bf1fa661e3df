package com.brivitra.event.rocketmq;

import org.apache.rocketmq.client.producer.MessageQueueSelector;

/**
 * description: RocketMq消息生产者.<br>
 */
public interface RocketProducer {

    /**
     * 发送消息.
     *
     * @param event 事件
     */
    void send(Object event);

    /**
     * 发送消息，并使用自定义消息位置选择器.
     *
     * @param event    事件
     * @param selector 消息队列选择器
     * @param arg      消息队列选择器参数
     */
    void send(Object event, MessageQueueSelector selector, Object arg);

    /**
     * 延时发送消息.
     *
     * @param event 事件
     * @param level 延时等级
     */
    void sendDelay(Object event, DelayLevel level);

    /**
     * 延时发送消息，并使用自定义消息位置选择器.
     *
     * @param event    事件
     * @param level    延时等级
     * @param selector 消息队列选择器
     * @param arg      消息队列选择器参数
     */
    void sendDelay(Object event, DelayLevel level, MessageQueueSelector selector, Object arg);

}
