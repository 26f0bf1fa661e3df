/*
 * Starts the in-process broker, creates the "example" topic and gets the factory from a Spring
 * context built on DefaultRocketFactory alone. A counting push consumer is then started, and a
 * producer on the same group topic and tags sends the arguments. The main thread blocks until
 * every message has been printed or 60 seconds pass. The process exit status reports which of the
 * two happened.
 */
package com.brivitra.event.rocketmq;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts a local name server and broker, sends each argument as an event (the last one delayed by
 * one second) and prints each message the push consumer gets.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        LocalRocketMq mq = LocalRocketMq.get();
        mq.createTopics("example");
        RocketFactory factory = new AnnotationConfigApplicationContext(DefaultRocketFactory.class).getBean(RocketFactory.class);

        // One count per argument, and each received message takes one off. With no arguments the
        // latch starts at zero and the wait below returns true at once.
        CountDownLatch arrived = new CountDownLatch(args.length);
        MessageListenerConcurrently printer = (msgs, context) -> {
            msgs.forEach(msg -> {
                System.out.println("received tags=" + msg.getTags() + " body=" + new String(msg.getBody(), StandardCharsets.UTF_8));
                arrived.countDown();
            });
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        };
        // The consumer is told to listen before the first send, on the same topic and tags the
        // producer uses.
        factory.createPushConsumer("example-consumer", mq.getAddress(), "example", "demo", printer).listening();

        RocketProducer producer = factory.createProducer("example-producer", mq.getAddress(), "example", "demo");
        for (int i = 0; i < args.length; i++) {
            if (i < args.length - 1) {
                producer.send(args[i]);
            } else {
                producer.sendDelay(args[i], DelayLevel.SECOND_1);
            }
        }
        // Returns false if the count is still above zero after 60 s. System.exit also runs the
        // shutdown hook that LocalRocketMq registered, which stops the broker and the name server.
        boolean all = arrived.await(60, TimeUnit.SECONDS);
        System.out.println(all ? "all " + args.length + " events arrived" : arrived.getCount() + " events did not arrive");
        System.exit(all ? 0 : 1);
    }
}
