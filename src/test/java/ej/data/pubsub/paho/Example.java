/*
 * Connects a Paho async client to the broker named by the first argument and wraps it in a
 * PahoMqttAgent. The agent's configuration turns each payload stream into a plain data stream and
 * gives the topic prefixes "shared/" and "local/". One context subscribes to the shared form of
 * the topic and prints what it reads, and a second context publishes every remaining argument to
 * that topic. A latch lets main wait up to five seconds for the prints before it closes both
 * contexts and then the agent.
 */
package ej.data.pubsub.paho;

import ej.data.DataReader;
import ej.data.DataWriter;
import ej.data.pubsub.MqttContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A short caller of the library: subscribes one context to a shared topic, publishes the given
 * messages from a second context and prints each one it receives.
 * Arguments: the broker URI, a topic name, then one or more messages.
 */
public class Example {

    /**
     * Adapts DataOutputStream to DataWriter, so writeUTF and flush act directly on the stream the
     * agent hands over for one publication.
     */
    static class Writer extends DataOutputStream implements DataWriter {
        Writer(OutputStream os) {
            super(os);
        }
    }

    static class Reader extends DataInputStream implements DataReader {
        Reader(InputStream is) {
            super(is);
        }
    }

    /**
     * The agent calls these with the stream and topic of each publication or received message;
     * this configuration ignores the topic.
     */
    static class Configuration implements MqttAgentConfiguration {
        @Override
        public DataWriter newDataWriter(OutputStream os, String topic) {
            return new Writer(os);
        }

        @Override
        public DataReader newDataReader(InputStream is, String topic) {
            return new Reader(is);
        }

        @Override
        public String getSharedTopicPrefix() {
            return "shared/";
        }

        @Override
        public String getLocalTopicPrefix() {
            return "local/";
        }

        /**
         * Gets a listener's exception along with its context and topic; here it is only printed,
         * and nothing is retried.
         */
        @Override
        public void errorOnMessageReceivedCallback(Throwable throwable, PahoMqttContext context, String topic, MqttMessage message) {
            System.err.println("Listener failed on " + topic + ": " + throwable);
        }
    }

    public static void main(String[] args) throws Exception {
        // Waiting for the connect to complete means the agent is given a client that is already
        // connected.
        MqttAsyncClient client = new MqttAsyncClient(args[0], MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.connect().waitForCompletion();
        PahoMqttAgent agent = new PahoMqttAgent("example", client, new Configuration());

        MqttContext subscriber = agent.newMqttContext();
        MqttContext publisher = agent.newMqttContext();
        String topic = subscriber.getSharedTopicPrefix() + args[1];
        CountDownLatch printed = new CountDownLatch(args.length - 2);
        subscriber.setListener((receivedTopic, reader) -> {
            // readUTF reads back exactly one string that writeUTF wrote, because both ends use
            // data streams.
            System.out.println(receivedTopic + ": " + reader.readUTF());
            printed.countDown();
        });
        subscriber.subscribe(topic);

        for (int i = 2; i < args.length; i++) {
            DataWriter writer = publisher.newPublication(topic);
            writer.writeUTF(args[i]);
            // Closing flushes once, which publishes.
            writer.close();
        }

        // After five seconds the await gives up; its result is ignored, so the program closes the
        // contexts whether or not every message was printed.
        printed.await(5, TimeUnit.SECONDS);
        subscriber.close();
        publisher.close();
        agent.close();
    }
}
