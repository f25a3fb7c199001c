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
    private boolean published;

    public MqttPacketOutputStream(String topic, IMqttAsyncClient mqttClient, int qos, boolean retained) {
        this.topic = topic;
        this.mqttClient = mqttClient;
        this.qos = qos;
        this.retained = retained;
    }
    
    @Override
    public void flush() throws IOException {
        super.flush();
        // Each flush publishes what was written since the last publish; a flush with nothing new
        // publishes only when nothing was published yet, so an empty payload still goes out once.
        if (published && size() == 0) {
            return;
        }
        try {
            mqttClient.publish(topic, toByteArray(), qos, retained);
            reset();
            published = true;
        } catch (MqttException e) {
            throw new IOException(e);
        }
        
    }


}
