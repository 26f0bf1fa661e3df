/*
 * Builds producer and push-consumer wrappers from a group, a name-server address, a topic and
 * tags. Producers are created, started and cached in a static map keyed by group and address. Each
 * wrapper pairs the shared producer with its own topic and tags config, so one started producer
 * can serve many topics. Consumers are created without being started here. Each is wrapped with a
 * config that also carries the message model, and the listener is registered on the wrapper before
 * it is returned.
 */
package com.brivitra.event.rocketmq;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 默认参数工厂类
 */
@Component
public class DefaultRocketFactory implements RocketFactory {

    /**
     * This uses the same "MQ" logger name as the producer class, so both write to one log stream.
     */
    private final static Logger log = LoggerFactory.getLogger("MQ");

    /**
     * map防止生成多个producer实例
     */
    private final static Map<String, MQProducer> PRODUCER_MAP = new HashMap<>();
    /**
     * Looked up with keys from getPushConsumerKey. Like the producer map, it is static and shared
     * by every instance of this factory.
     */
    private final static Map<String, MQPushConsumer> CONSUMER_MAP = new HashMap<>();

    @Override
    public RocketProducer createProducer(String producerGroup, String serverAddress, String topic, String tags) {
        // Topic and tags are not part of the producer key. Two calls with the same group and
        // address but different topics return wrappers around the same producer.
        MQProducer producer = this.getDefaultProducer(producerGroup, serverAddress);
        RocketConfig config = DefaultRocketConfig.builder().topic(topic).tags(tags).build();
        return new DefaultRocketProducer(producer, config);
    }

    @Override
    public RocketPushConsumer createPushConsumer(String consumerGroup, String serverAddress, String topic, String tags, MessageListener listener) {
        // The model defaults to CLUSTERING when the caller does not choose one.
        return this.createPushConsumer(consumerGroup, serverAddress, topic, tags, listener, MessageModel.CLUSTERING);
    }

    @Override
    public RocketPushConsumer createPushConsumer(String consumerGroup, String serverAddress, String topic, String tags, MessageListener listener, MessageModel messageModel) {
        MQPushConsumer consumer = this.getDefaultPushConsumer(consumerGroup, serverAddress, topic, tags);
        RocketConfig config = DefaultRocketConfig.builder().topic(topic).tags(tags).messageModel(messageModel).build();
        RocketPushConsumer rocketPushConsumer = new DefaultRocketPushConsumer(consumer, config);
        // The listener is attached before the wrapper is handed out, so callers receive a consumer
        // that already has it.
        rocketPushConsumer.register(listener);
        return rocketPushConsumer;
    }

    /**
     * The cache is checked before the arguments are validated, so blank checks run only on a miss.
     * A null group yields the key "null#addr". That key misses, and validation then throws, so it
     * is never cached.
     */
    private synchronized MQProducer getDefaultProducer(String producerGroup, String serverAddress) {
        String key = this.getProducerKey(producerGroup, serverAddress);
        if(PRODUCER_MAP.containsKey(key)) {
            return PRODUCER_MAP.get(key);
        }
        if(StringUtils.isBlank(producerGroup)) {
            throw new IllegalArgumentException("product group is null or blank!");
        }
        if(StringUtils.isBlank(serverAddress)) {
            throw new IllegalArgumentException("server address is null or blank!");
        }
        DefaultMQProducer producer = new DefaultMQProducer(producerGroup);
        producer.setNamesrvAddr(serverAddress);
        // A random UUID gives each started producer its own instance name, distinct from every
        // other producer in the JVM.
        producer.setInstanceName(UUID.randomUUID().toString());
        try {
            producer.start();
            log.info("producer start success!");
            // The producer is cached only after a successful start. On failure nothing is
            // returned, and the next call builds a new one.
            PRODUCER_MAP.put(key, producer);
        } catch (MQClientException e) {
            log.error("producer start fail!", e);
            // The checked MQClientException is turned into an unchecked exception, so
            // createProducer can keep a throws-free signature.
            throw new IllegalStateException("producer start fail!", e);
        }
        return producer;
    }

    private String getProducerKey(String producerGroup, String serverAddress) {
        StringBuilder builder = new StringBuilder();
        // For example, group "g1" and address "host:9876" give the key "g1#host:9876".
        builder.append(producerGroup).append("#").append(serverAddress);
        return builder.toString();
    }

    private MQPushConsumer getDefaultPushConsumer(String consumerGroup, String serverAddress, String topic, String tags) {
        String key = this.getPushConsumerKey(consumerGroup, serverAddress, topic, tags);
        // A hit returns the stored consumer as is, without checking the arguments.
        if(CONSUMER_MAP.containsKey(key)) {
            return CONSUMER_MAP.get(key);
        }

        if(StringUtils.isBlank(consumerGroup)) {
            throw new IllegalArgumentException("consumer group is null or blank!");
        }
        if(StringUtils.isBlank(serverAddress)) {
            throw new IllegalArgumentException("server address is null or blank!");
        }
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerGroup);
        consumer.setNamesrvAddr(serverAddress);
        // The instance name is the current time in milliseconds, unlike the random UUID used for
        // producers.
        consumer.setInstanceName(String.valueOf(System.currentTimeMillis()));
        // The consumer is returned unstarted and without any subscription. Topic and tags reach it
        // only through the config built in createPushConsumer.
        return consumer;
    }

    private String getPushConsumerKey(String consumerGroup, String serverAddress, String topic, String tags) {
        StringBuilder builder = new StringBuilder();
        // All four parts are joined, so changing any one of them gives a new key. For example,
        // "g1", "host:9876", "orders" and "*" give "push_consumer#g1#host:9876#orders#*".
        builder.append("push_consumer").append("#")
                .append(consumerGroup).append("#")
                .append(serverAddress).append("#")
                .append(topic).append("#")
                .append(tags);
        return builder.toString();
    }
}
