/*
 * Sends an event as a RocketMQ message by serializing it to JSON, encoding it as UTF-8 bytes, and
 * wrapping it with the topic and tags from the subclass-supplied config. The producer also comes
 * from the subclass. Both abstract hooks are read again on every send, so a subclass may return
 * different instances over time. The plain send overloads go through the delayed path with
 * DelayLevel.NONE, and the selector-free path skips queue selection. Sends are synchronous, and
 * any checked failure is logged under the "MQ" logger instead of being thrown.
 */
package com.brivitra.event.rocketmq;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送者抽象类
 */
public abstract class AbstractRocketProducer implements RocketProducer {

    /**
     * The logger name "MQ" is a plain string, so every class using the same name writes to one
     * logger.
     */
    private final static Logger log = LoggerFactory.getLogger("MQ");
    /**
     * The charset is passed by name to String.getBytes, which is why UnsupportedEncodingException
     * must be caught. UTF-8 is required on every Java platform, so that branch is not expected to
     * run.
     */
    private final static String CHARSET = "utf-8";

    /**
     * Called once per send, after the JSON body and message have been built.
     */
    protected abstract MQProducer getMqProducer();

    protected abstract RocketConfig getConfig();

    @Override
    public void send(Object event) {
        // No separate non-delayed code path exists. The message always carries whatever level NONE
        // maps to.
        sendDelay(event, DelayLevel.NONE);
    }

    @Override
    public void send(Object event, MessageQueueSelector selector, Object arg) {
        // This becomes an ordinary send whenever selector is null.
        sendDelay(event, DelayLevel.NONE, selector, arg);
    }

    /**
     * Builds one message from the configured topic and tags with the given delay level, then sends
     * it synchronously. Failures are logged and not rethrown, so callers get no error signal; an
     * interrupt stays set on the thread.
     */
    @Override
    public void sendDelay(Object event, DelayLevel level) {
        try {
            RocketConfig config = this.getConfig();
            String eventStr = JSON.toJSONString(event);
            byte[] eventBytes = eventStr.getBytes(CHARSET);
            Message message = new Message(config.getTopic(), config.getTags(), eventBytes);
            // A null level or config throws NullPointerException. None of the catch clauses cover
            // that, so it reaches the caller.
            message.setDelayTimeLevel(level.getLevel());
            MQProducer producer = this.getMqProducer();
            // The retry count is written onto the producer object itself on every send. It
            // therefore also applies to any other caller holding the same instance.
            if(producer instanceof DefaultMQProducer) {
                ((DefaultMQProducer)producer).setRetryTimesWhenSendFailed(config.getRetryTimes());
            }
            log.info("发送消息：topic={}，tags={}，消息内容json={}", config.getTopic(), config.getTags(), eventStr);
            // This call blocks until the broker answers or one of the caught exceptions is thrown.
            SendResult result = producer.send(message);
            log.info("发送消息结果：topic={}，tags={}，消息内容json={}，返回消息体result={}", config.getTopic(), config.getTags(), eventStr, JSON.toJSONString(result));
        } catch (UnsupportedEncodingException e) {
            log.error("MQ消息推送错误：{}", e.getMessage(), e);
        } catch (MQClientException |RemotingException| InterruptedException |MQBrokerException e) {
            log.error("MQ消息推送错误：{}", e.getMessage(), e);
            if(e instanceof InterruptedException) {
                // Catching InterruptedException clears the thread's flag. Setting it again lets
                // code further up the stack still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Same as the two-argument form, but when a selector is given it picks the queue, with arg
     * passed to it.
     */
    @Override
    public void sendDelay(Object event, DelayLevel level, MessageQueueSelector selector, Object arg) {
        try {
            RocketConfig config = this.getConfig();
            String eventStr = JSON.toJSONString(event);
            byte[] eventBytes = eventStr.getBytes(CHARSET);
            Message message = new Message(config.getTopic(), config.getTags(), eventBytes);
            // The steps up to the send are identical to the two-argument form. Changes to message
            // building must be made in both methods.
            message.setDelayTimeLevel(level.getLevel());
            MQProducer producer = this.getMqProducer();
            if(producer instanceof DefaultMQProducer) {
                ((DefaultMQProducer)producer).setRetryTimesWhenSendFailed(config.getRetryTimes());
            }
            log.info("发送消息：topic={}，tags={}，消息内容json={}", config.getTopic(), config.getTags(), eventStr);
            // 未指定队列选择器时按普通方式发送
            SendResult result = selector == null ? producer.send(message) : producer.send(message, selector, arg);
            log.info("发送消息结果：topic={}，tags={}，消息内容json={}，返回消息体result={}", config.getTopic(), config.getTags(), eventStr, JSON.toJSONString(result));
        } catch (UnsupportedEncodingException e) {
            log.error("MQ消息推送错误：{}", e.getMessage(), e);
        } catch (MQClientException |RemotingException| InterruptedException |MQBrokerException e) {
            log.error("MQ消息推送错误：{}", e.getMessage(), e);
            if(e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
