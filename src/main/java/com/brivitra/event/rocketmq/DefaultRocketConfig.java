/*
 * Holds topic, tags, message model and retry count, built through the nested builder, with no
 * setters. Topic and tags are checked lazily: a config with blank values builds without error and
 * fails only when a getter is read, for example at the push consumer's subscribe step.
 */
package com.brivitra.event.rocketmq;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * description: 默认rocket mq 配置.<br>
 */
public class DefaultRocketConfig implements RocketConfig {


    private String topic;

    private String tags;

    /**
     * These are field defaults only; the constructor overwrites them with the builder's values, so
     * builder configs get a null message model unless it is set, and 3 retries unless set.
     */
    private MessageModel messageModel = MessageModel.CLUSTERING;

    private int retryTimes = 3;

    @Override
    public String getTopic() {
        // Blank means null, empty or whitespace only (StringUtils.isBlank), so a topic of "  "
        // throws here.
        if (StringUtils.isBlank(topic)) {
            throw new IllegalStateException("topic 未配置");
        }
        return topic;
    }

    @Override
    public String getTags() {
        // Tags get the same lazy check as topic; a caller that wants every tag must still give a
        // non-blank expression such as "*".
        if (StringUtils.isBlank(tags)) {
            throw new IllegalStateException("tags 未配置");
        }
        return tags;
    }

    @Override
    public MessageModel getMessageModel() {
        // Can be null for builder configs that did not set a model; AbstractRocketPushConsumer
        // then leaves the consumer's own model untouched.
        return messageModel;
    }

    @Override
    public int getRetryTimes() {
        // Returned as stored, with no range check, so zero or negative values pass through.
        return retryTimes;
    }

    /**
     * Package-private, so outside code goes through builder(); values are stored without any
     * checks.
     */
    DefaultRocketConfig(String topic, String tags, MessageModel messageModel, int retryTimes) {
        this.topic = topic;
        this.tags = tags;
        this.messageModel = messageModel;
        this.retryTimes = retryTimes;
    }

    /**
     * Each call returns a fresh builder, so settings are never shared between builders.
     */
    public static DefaultRocketConfigBuilder builder() {
        return new DefaultRocketConfigBuilder();
    }

    /**
     * 默认rocket mq 配置 建造者.
     */
    public static class DefaultRocketConfigBuilder {
        private String topic;
        private String tags;
        private MessageModel messageModel;
        /**
         * Unset fields stay null, retry times default to 3, and build() does no validation.
         */
        private int retryTimes = 3;

        DefaultRocketConfigBuilder() {
        }

        public DefaultRocketConfigBuilder topic(String topic) {
            this.topic = topic;
            return this;
        }

        public DefaultRocketConfigBuilder tags(String tags) {
            this.tags = tags;
            return this;
        }

        public DefaultRocketConfigBuilder messageModel(MessageModel messageModel) {
            this.messageModel = messageModel;
            return this;
        }

        public DefaultRocketConfigBuilder retryTimes(int retryTimes) {
            this.retryTimes = retryTimes;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so one builder can produce several
         * configs, and later setter calls do not change configs already built.
         */
        public DefaultRocketConfig build() {
            return new DefaultRocketConfig(topic, tags, messageModel, retryTimes);
        }

        @Override
        public String toString() {
            return "DefaultRocketConfig.DefaultRocketConfigBuilder(topic=" + this.topic + ", tags=" + this.tags + ", messageModel=" + this.messageModel + ", retryTimes=" + this.retryTimes + ")";
        }
    }
}
