/*
 * Checks the factory's producers, push consumers, pull consumer base class and config builder
 * against the in-process broker from LocalRocketMq. startBroker runs once for the class: it
 * creates every topic the tests use, keeps the name server address and gets the factory by
 * scanning the package with Spring. Most tests start a push consumer with an Inbox and then send
 * through a producer, and Inbox.next blocks until a message arrives. Each consuming test has its
 * own consumer group and topic, so messages do not leak between tests. Several tests reuse the
 * producer group "pg-send" and so share one client.
 */
package com.brivitra.event.rocketmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class RocketFactoryTest {

    private static String address;

    private static RocketFactory factory;

    /**
     * Treats the send argument as an index into the topic's queue list. Every topic here has four
     * queues, so 0 to 3 are valid. The selector test expects index 3 to arrive on queue id 3.
     */
    private static final MessageQueueSelector BY_INDEX = (mqs, msg, arg) -> mqs.get((Integer) arg);

    @BeforeClass
    public static void startBroker() throws Exception {
        LocalRocketMq mq = LocalRocketMq.get();
        // Consuming tests get their own topic so they never see one another's messages. Of these,
        // only "t-send" is also used by tests that do not consume.
        mq.createTopics("t-send", "t-selector", "t-delay", "t-delay-selector", "t-tags", "t-orderly", "t-broadcast", "t-pull");
        address = mq.getAddress();
        // Finds the factory by component scan rather than by naming a class; the first test checks
        // which implementation the scan hands out.
        factory = new AnnotationConfigApplicationContext("com.brivitra.event.rocketmq").getBean(RocketFactory.class);
    }

    @Test
    public void springScanHandsOutDefaultRocketFactory() {
        assertTrue(factory instanceof DefaultRocketFactory);
    }

    @Test
    public void producersOfOneGroupAndAddressShareOneStartedClient() {
        DefaultRocketProducer first = (DefaultRocketProducer) factory.createProducer("pg-shared", address, "t-send", "a");
        DefaultRocketProducer second = (DefaultRocketProducer) factory.createProducer("pg-shared", address, "t-tags", "b");
        // The two producers differ in topic and tags but get the same client, so clients are
        // shared by group and address only. RUNNING shows that createProducer also started it.
        assertSame(first.getMqProducer(), second.getMqProducer());
        assertEquals(ServiceState.RUNNING, ((DefaultMQProducer) first.getMqProducer()).getDefaultMQProducerImpl().getServiceState());
    }

    @Test
    public void blankGroupOrAddressIsRefusedAndFailedStartThrows() {
        // Blank means empty or whitespace only; both are refused at creation with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.createProducer(" ", address, "t-send", "a"));
        assertThrows(IllegalArgumentException.class, () -> factory.createProducer("pg-blank", "", "t-send", "a"));
        assertThrows(IllegalArgumentException.class, () -> factory.createPushConsumer("", address, "t-send", "a", new Inbox()));
        assertThrows(IllegalArgumentException.class, () -> factory.createPushConsumer("cg-blank", " ", "t-send", "a", new Inbox()));
        // the client refuses to start with a group name that has a space
        assertThrows(IllegalStateException.class, () -> factory.createProducer("pg bad", address, "t-send", "a"));
        // A producer's start failure surfaces from createProducer, but a push consumer's only from
        // listening().
        assertThrows(IllegalStateException.class, () -> factory.createPushConsumer("cg bad", address, "t-send", "a", new Inbox()).listening());
    }

    @Test
    public void sendDeliversJsonWithTopicAndTagsToConcurrentListener() throws Exception {
        Inbox inbox = new Inbox();
        factory.createPushConsumer("cg-send", address, "t-send", "a", inbox).listening();
        DefaultRocketProducer producer = (DefaultRocketProducer) factory.createProducer("pg-send", address, "t-send", "a");
        // The map is sent as the JSON body {"id":1}. A retry count of 3 matches the builder's
        // default checked in builderBuildsWhatEveryPartReads.
        producer.send(Collections.singletonMap("id", 1));
        assertEquals(3, ((DefaultMQProducer) producer.getMqProducer()).getRetryTimesWhenSendFailed());
        MessageExt message = inbox.next();
        assertEquals("t-send", message.getTopic());
        assertEquals("a", message.getTags());
        assertEquals("{\"id\":1}", body(message));
    }

    @Test
    public void sendFailureIsLoggedNotThrown() {
        // the client refuses a topic name with a space
        RocketProducer producer = factory.createProducer("pg-send", address, "bad topic", "a");
        // The test passes only if neither the plain nor the selector send throws.
        producer.send("lost");
        producer.send("lost", BY_INDEX, 0);
    }

    @Test
    public void blankTopicOrTagsFailsOnUse() {
        // Creation accepts a blank topic or tags; the IllegalStateException comes on first use,
        // the send or listening().
        assertThrows(IllegalStateException.class, () -> factory.createProducer("pg-send", address, " ", "a").send("x"));
        assertThrows(IllegalStateException.class, () -> factory.createProducer("pg-send", address, "t-send", "").send("x"));
        assertThrows(IllegalStateException.class, () -> factory.createPushConsumer("cg-notopic", address, "", "a", new Inbox()).listening());
    }

    @Test
    public void selectorPicksTheQueueAndNullSelectorSendsPlain() throws Exception {
        Inbox inbox = new Inbox();
        factory.createPushConsumer("cg-selector", address, "t-selector", "a", inbox).listening();
        RocketProducer producer = factory.createProducer("pg-selector", address, "t-selector", "a");
        producer.send("picked", BY_INDEX, 3);
        assertEquals(3, inbox.next().getQueueId());
        // With no selector and a NONE level, the message goes out as a plain send. A String body
        // is written as a quoted JSON string.
        producer.sendDelay("plain", DelayLevel.NONE, null, null);
        assertEquals("\"plain\"", body(inbox.next()));
    }

    @Test
    public void sendDelayHoldsTheMessageForItsLevel() throws Exception {
        Inbox inbox = new Inbox();
        factory.createPushConsumer("cg-delay", address, "t-delay", "a", inbox).listening();
        factory.createProducer("pg-delay", address, "t-delay", "a").sendDelay("later", DelayLevel.SECOND_1);
        MessageExt message = inbox.next();
        // Store time minus born time of at least 1000 ms shows the broker held the message for the
        // SECOND_1 level.
        assertTrue(message.getStoreTimestamp() - message.getBornTimestamp() >= 1000);
    }

    @Test
    public void sendDelayWithSelectorDelaysOnThePickedQueue() throws Exception {
        Inbox inbox = new Inbox();
        factory.createPushConsumer("cg-delay-selector", address, "t-delay-selector", "a", inbox).listening();
        factory.createProducer("pg-delay", address, "t-delay-selector", "a").sendDelay("later", DelayLevel.SECOND_1, BY_INDEX, 2);
        MessageExt message = inbox.next();
        // The delay keeps the queue the selector picked, here index 2.
        assertEquals(2, message.getQueueId());
        assertTrue(message.getStoreTimestamp() - message.getBornTimestamp() >= 1000);
    }

    @Test
    public void tagsFilterTheSubscription() throws Exception {
        Inbox inbox = new Inbox();
        factory.createPushConsumer("cg-tags", address, "t-tags", "a", inbox).listening();
        // same queue, so "b" would come first if it were not filtered out
        factory.createProducer("pg-tags", address, "t-tags", "b").send("other", BY_INDEX, 0);
        factory.createProducer("pg-tags", address, "t-tags", "a").send("mine", BY_INDEX, 0);
        assertEquals("a", inbox.next().getTags());
        // Waits one more second to show that the "b" message never comes.
        assertNull(inbox.messages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void listenerOfBothKindsIsRegisteredOrderly() throws Exception {
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // Implements both listener kinds; the consumer must pick exactly one, and the test expects
        // the orderly one.
        class Both implements MessageListenerOrderly, MessageListenerConcurrently {
            @Override
            public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                calls.add("orderly");
                return ConsumeOrderlyStatus.SUCCESS;
            }

            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                calls.add("concurrently");
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        }
        factory.createPushConsumer("cg-orderly", address, "t-orderly", "a", new Both()).listening();
        factory.createProducer("pg-orderly", address, "t-orderly", "a").send("in order");
        // The first call recorded must be the orderly one, within 30 s.
        assertEquals("orderly", calls.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void unknownOrMissingListenerFailsOnListening() {
        // A listener of neither kind is accepted at creation and refused at listening().
        assertThrows(IllegalStateException.class, () -> factory.createPushConsumer("cg-unknown", address, "t-send", "a", new MessageListener() { }).listening());
        RocketConfig config = DefaultRocketConfig.builder().topic("t-send").tags("a").build();
        // Built directly with no listener registered, so listening() has nothing to run and
        // throws.
        assertThrows(IllegalStateException.class, () -> new DefaultRocketPushConsumer(new DefaultMQPushConsumer("cg-none"), config).listening());
    }

    @Test
    public void broadcastingConsumersEachGetEveryMessage() throws Exception {
        Inbox first = new Inbox();
        Inbox second = new Inbox();
        RocketPushConsumer one = factory.createPushConsumer("cg-broadcast", address, "t-broadcast", "a", first, MessageModel.BROADCASTING);
        one.listening();
        // instance names are millisecond times: two members of one group must not share one
        Thread.sleep(5);
        RocketPushConsumer two = factory.createPushConsumer("cg-broadcast", address, "t-broadcast", "a", second, MessageModel.BROADCASTING);
        two.listening();
        // Waits until each consumer holds all four queues. In broadcasting each member takes every
        // queue, so both see the sends that follow.
        awaitQueues(one);
        awaitQueues(two);
        RocketProducer producer = factory.createProducer("pg-broadcast", address, "t-broadcast", "a");
        for (int i = 0; i < 4; i++) {
            // Message i goes to queue i with body i, which is written as JSON "0" to "3".
            producer.send(i, BY_INDEX, i);
        }
        for (Inbox inbox : new Inbox[] {first, second}) {
            Set<String> bodies = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                // A set, because the order across four queues is not fixed.
                bodies.add(body(inbox.next()));
            }
            assertEquals(new HashSet<>(Arrays.asList("0", "1", "2", "3")), bodies);
        }
    }

    @Test
    public void pullSubclassStartsOnRegisterAndDoesNotExecute() throws Exception {
        DefaultMQPullConsumer pull = new DefaultMQPullConsumer("cg-pull");
        pull.setNamesrvAddr(address);
        // A fixed instance name, set by hand here because this client does not come from the
        // factory.
        pull.setInstanceName("pull");
        RocketPullConsumer consumer = new AbstractRocketPullConsumer(DefaultRocketConfig.builder().topic("t-pull").tags("*").build()) {
            @Override
            protected MQPullConsumer getConsumer() {
                return pull;
            }
        };
        ((RocketConsumer) consumer).register(new Inbox());
        // Four queues fetched from the name server show that register started the client against
        // this address.
        assertEquals(4, pull.fetchSubscribeMessageQueues("t-pull").size());
        // The test pins that execute on this subclass throws IndexOutOfBoundsException rather than
        // pulling.
        assertThrows(IndexOutOfBoundsException.class, consumer::execute);
    }

    @Test
    public void builderBuildsWhatEveryPartReads() {
        RocketConfig config = DefaultRocketConfig.builder().topic("t").tags("a || b").messageModel(MessageModel.BROADCASTING).retryTimes(2).build();
        assertEquals("t", config.getTopic());
        assertEquals("a || b", config.getTags());
        assertEquals(MessageModel.BROADCASTING, config.getMessageModel());
        assertEquals(2, config.getRetryTimes());
        // With nothing set, the message model is null and retryTimes is 3, while topic and tags
        // throw on read.
        RocketConfig unset = DefaultRocketConfig.builder().build();
        assertNull(unset.getMessageModel());
        assertEquals(3, unset.getRetryTimes());
        assertThrows(IllegalStateException.class, unset::getTopic);
        assertThrows(IllegalStateException.class, unset::getTags);
    }

    private static String body(MessageExt message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    /**
     * Polls at most 300 times, 100 ms apart, which is about 30 s, until the rebalance has four
     * process queues. On timeout it returns quietly and leaves the later asserts to fail.
     */
    private static void awaitQueues(RocketPushConsumer consumer) throws InterruptedException {
        DefaultMQPushConsumer client = (DefaultMQPushConsumer) ((DefaultRocketPushConsumer) consumer).getConsumer();
        for (int i = 0; i < 300 && client.getDefaultMQPushConsumerImpl().getRebalanceImpl().getProcessQueueTable().size() < 4; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A concurrent listener that keeps what it gets.
     */
    private static final class Inbox implements MessageListenerConcurrently {

        /**
         * Filled by the client's consumer threads and drained by the test thread, hence a blocking
         * queue.
         */
        private final BlockingQueue<MessageExt> messages = new LinkedBlockingQueue<>();

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
            // Every message of the batch is queued before success is returned, so none is lost
            // from the test's view.
            messages.addAll(msgs);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        MessageExt next() throws InterruptedException {
            // Null after 30 s fails the test with a message rather than a NullPointerException
            // later.
            MessageExt message = messages.poll(30, TimeUnit.SECONDS);
            assertNotNull("no message within 30 s", message);
            return message;
        }
    }
}
