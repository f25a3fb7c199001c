package ej.data.pubsub.paho;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Collects a payload in memory; nothing reaches the broker until flush.
 */
public class MqttPacketOutputStream extends ByteArrayOutputStream {
    
    private final String topic;
    private final IMqttAsyncClient mqttClient;
    private final boolean retained;
    private final int qos;

    public MqttPacketOutputStream(String topic, IMqttAsyncClient mqttClient, int qos, boolean retained) {
        this.topic = topic;
        this.mqttClient = mqttClient;
        this.qos = qos;
        this.retained = retained;
    }
    
    @Override
    public void flush() throws IOException {
        super.flush();
        // The buffer is never reset, so each flush publishes everything written since construction
        // and a second flush sends earlier bytes again.
        byte data[] = toByteArray();
        
        try {
            mqttClient.publish(topic, data, qos, retained);
        } catch (MqttException e) {
            throw new IOException(e);
        }
        
    }


}
