package ej.data.pubsub;

import ej.data.DataReader;

import java.io.IOException;

/**
 * Receives the messages of the topic filters its context subscribes to.
 */
public interface MqttListener {
    /**
     * Called once per received message, with a reader on its payload.
     */
    void messageReceived(String topic, DataReader reader) throws IOException;
}
