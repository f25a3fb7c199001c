package ej.data.pubsub;

/**
 * Manages the connection to an MQTT broker, shared by its contexts.
 */
public interface MqttAgent {
    /**
     * @return a new context in which to publish or subscribe
     */
    MqttContext newMqttContext();

    /**
     * @return the id of the agent
     */
    String getId();

    /**
     * Disconnects from the broker and releases the client.
     */
    void close();
}
