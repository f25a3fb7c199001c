package ej.data.pubsub;

import ej.data.DataWriter;

import java.io.Closeable;
import java.io.IOException;

/**
 * A channel of one agent, with one listener, in which to publish and subscribe.
 */
public interface MqttContext extends Closeable {
    /**
     * @return a writer whose payload is published to the topic with qos 0, not retained
     */
    DataWriter newPublication(String topic) throws IOException;

    /**
     * @return a writer whose payload is published to the topic with the given qos and retain flag
     */
    DataWriter newPublication(String topic, int qos, boolean retain) throws IOException;

    /**
     * Sets the listener that receives the messages of this context's subscriptions.
     */
    void setListener(MqttListener listener);

    /**
     * Subscribes this context to the topic filter with qos 0.
     */
    void subscribe(String topicFilter) throws IOException;

    /**
     * Subscribes this context to the topic filter with the given qos.
     */
    void subscribe(String topicFilter, int qos) throws IOException;

    /**
     * Stops delivering the topic filter's messages to this context.
     */
    void unsubscribe(String topicFilter) throws IOException;

    /**
     * @return the prefix for topics shared to all tasks
     */
    String getSharedTopicPrefix();

    /**
     * @return the prefix that makes a topic local
     */
    String getLocalTopicPrefix();
}
