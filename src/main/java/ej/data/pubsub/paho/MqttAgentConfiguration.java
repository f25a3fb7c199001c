package ej.data.pubsub.paho;

import ej.data.DataReader;
import ej.data.DataWriter;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Supplies the reader and writer format and the topic prefixes for one agent.
 * errorOnMessageReceivedCallback runs on the MQTT client's delivery thread, once per failing
 * context, and delivery to the remaining contexts continues afterwards.
 */
public interface MqttAgentConfiguration {
    /**
     * @return a DataWriter for managing the given output stream
     */
    public DataWriter newDataWriter(OutputStream os, String topic);
    
    /**
     * @return a DataReader for the given input stream
     */
    public DataReader newDataReader(InputStream is, String topic);
    
    /**
     * @return the prefix for topic filters that should be shared to all tasks.
     * E.g. if this method returns "shared/", all shared topics will be prefixed with "shared/".
     */
    public String getSharedTopicPrefix();
    
    /**
     * @return the prefix that should be used to make a topic local
     */
    public String getLocalTopicPrefix();
    
    /**
     * Called when an uncaught exception is thrown on a messageReceived callback.
     */
    public void errorOnMessageReceivedCallback(Throwable throwable, PahoMqttContext context, String topic, MqttMessage message);
}
