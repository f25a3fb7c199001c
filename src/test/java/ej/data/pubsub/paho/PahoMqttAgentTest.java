/*
 * Runs the agent against a live broker on localhost:1883, with a new client, agent and UUID topic
 * for each test, so no run sees messages from another. The error callback is overridden to queue
 * each listener failure for later assertions. The helper listening makes a context whose listener
 * queues "topic: text", send writes one string and closes the writer, and next waits up to five
 * seconds, so a lost message fails an assertion rather than hanging the run.
 */
package ej.data.pubsub.paho;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ej.data.DataWriter;
import ej.data.pubsub.MqttContext;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each job of the agent against Mosquitto on localhost:1883, with the example's configuration.
 */
class PahoMqttAgentTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own topic.
     */
    private final String topic = "test/" + UUID.randomUUID();
    /**
     * Each entry holds the throwable, the context and the topic, in that order.
     */
    private final BlockingQueue<Object[]> errors = new LinkedBlockingQueue<>();
    private MqttAsyncClient client;
    private PahoMqttAgent agent;

    @BeforeEach
    void connect() throws MqttException {
        client = new MqttAsyncClient("tcp://localhost:1883", MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.connect().waitForCompletion();
        agent = new PahoMqttAgent("test", client, new Example.Configuration() {
            @Override
            public void errorOnMessageReceivedCallback(Throwable throwable, PahoMqttContext context, String topic, MqttMessage message) {
                errors.add(new Object[] { throwable, context, topic });
            }
        });
    }

    @AfterEach
    void close() {
        // The test that closes the agent leaves the client disconnected; this check keeps the
        // agent from being closed a second time.
        if (client.isConnected()) {
            agent.close();
        }
    }

    private MqttContext listening(BlockingQueue<String> received) {
        MqttContext context = agent.newMqttContext();
        context.setListener((receivedTopic, reader) -> received.add(receivedTopic + ": " + reader.readUTF()));
        return context;
    }

    private static void send(DataWriter writer, String text) throws IOException {
        writer.writeUTF(text);
        writer.close();
    }

    /**
     * poll returns null on timeout, and assertEquals then reports it as a missing message.
     */
    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void publishAndReceive() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<String> wildcard = new LinkedBlockingQueue<>();
        listening(received).subscribe(topic);
        // The "+" wildcard matches exactly one extra level, so it receives topic/level but not the
        // topic itself.
        listening(wildcard).subscribe(topic + "/+");
        MqttContext publisher = agent.newMqttContext();

        // Each flush publishes what was written since the last one; the close after it sends nothing.
        DataWriter writer = publisher.newPublication(topic + "/level");
        writer.writeUTF("three");
        writer.flush();
        writer.writeUTF("four");
        writer.flush();
        writer.close();
        send(publisher.newPublication(topic), "one");
        send(publisher.newPublication(topic, 1, false), "two");

        assertEquals(topic + "/level: three", next(wildcard));
        assertEquals(topic + "/level: four", next(wildcard));
        assertEquals(topic + ": one", next(received));
        assertEquals(topic + ": two", next(received));
        // An empty wildcard queue shows that the close after the last flush published nothing, and
        // that the bare topic did not match the filter.
        assertTrue(wildcard.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    void everyContextOnAFilterReadsTheWholeMessageDespiteAFailingListener() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        MqttContext firstContext = listening(first);
        listening(second).subscribe(topic);
        // The failing context is subscribed between the two working ones, so its exception comes
        // partway through delivery.
        MqttContext failing = agent.newMqttContext();
        IOException failure = new IOException("listener failed");
        failing.setListener((receivedTopic, reader) -> {
            throw failure;
        });
        failing.subscribe(topic);
        firstContext.subscribe(topic);

        // The publishing context is itself subscribed, so it receives its own message as well.
        send(firstContext.newPublication(topic), "all");

        assertEquals(topic + ": all", next(first));
        assertEquals(topic + ": all", next(second));
        // The recorded entry holds the very same exception instance, the failing context and the
        // topic.
        assertArrayEquals(new Object[] { failure, failing, topic }, next(errors));
    }

    @Test
    void unsubscribedAndClosedContextsReceiveNothing() throws Exception {
        BlockingQueue<String> staying = new LinkedBlockingQueue<>();
        BlockingQueue<String> left = new LinkedBlockingQueue<>();
        BlockingQueue<String> closed = new LinkedBlockingQueue<>();
        String other = topic + "/other";
        MqttContext stayingContext = listening(staying);
        MqttContext leavingContext = listening(left);
        MqttContext closingContext = listening(closed);
        for (MqttContext context : new MqttContext[] { stayingContext, leavingContext, closingContext }) {
            context.subscribe(topic);
        }
        stayingContext.subscribe(other);
        closingContext.subscribe(other);

        leavingContext.unsubscribe(topic);
        // closingContext was also subscribed to other, so receiving nothing there shows the close
        // removed all of its filters.
        closingContext.close();
        send(stayingContext.newPublication(topic), "after");
        // "marker" is sent after "after" from the same context; once it has been read, the empty
        // queues checked below mean something, because delivery has moved past the first topic.
        send(stayingContext.newPublication(other), "marker");

        assertEquals(topic + ": after", next(staying));
        assertEquals(other + ": marker", next(staying));
        assertTrue(left.isEmpty());
        assertTrue(closed.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    void closingTheAgentDisconnectsTheClientAtOnce() {
        // A close that races Paho's own disconnect hangs 10 to 30 s before it returns.
        assertTimeout(Duration.ofSeconds(5), agent::close);

        // The client is checked right after close returns, so the disconnect must already be
        // complete.
        assertFalse(client.isConnected());
    }
}
