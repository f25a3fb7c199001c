/*
 * Binds one listener and a set of topic-filter subscriptions to a shared PahoMqttAgent, which
 * tracks the contexts holding each filter and hands arriving messages to their listeners.
 * Publications wrap an MqttPacketOutputStream in the configured DataWriter, so each flush of that
 * stream publishes what was written since the last send. Closing drops the remaining subscriptions
 * and clears the listener.
 */
package ej.data.pubsub.paho;

import ej.data.DataWriter;
import ej.data.pubsub.MqttContext;
import ej.data.pubsub.MqttListener;

import java.io.IOException;
import java.io.OutputStream;

public class PahoMqttContext implements MqttContext {
    
    /**
     * Listener that is notified of MQTT events.
     */
    protected MqttListener listener;
    
    /**
     * The agent that manages the MQTT connection
     */
    private final PahoMqttAgent mqttAgent;
    
    /**
     * Constructs a context for the given agent
     * 
     * @param mqttAgent
     *            The agent used by the context
     */
    public PahoMqttContext(PahoMqttAgent mqttAgent) {
        this.mqttAgent = mqttAgent;
    }

    @Override
    public void close() throws IOException {
        // Filters left with no context are unsubscribed from the broker, and broker errors there
        // are ignored.
        mqttAgent.cleanupConnection(this);
        this.listener = null;
    }

    @Override
    public DataWriter newPublication(String topic) throws IOException {
        // Defaults to QoS 0, not retained.
        return newPublication(topic, 0, false);
    }

    @Override
    public DataWriter newPublication(String topic, int qos, boolean retain) throws IOException {
        // Nothing reaches the broker until the stream is flushed.
        OutputStream os = new MqttPacketOutputStream(topic, mqttAgent.mqttClient, qos, retain);
        return mqttAgent.agentConfiguration.newDataWriter(os, topic);
    }

    @Override
    public void setListener(MqttListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribe(String topicFilter) throws IOException {
        // Subscribes at QoS 0.
        subscribe(topicFilter, 0);
    }

    @Override
    public void subscribe(String topicFilter, int qos) throws IOException {
        mqttAgent.subscribe(this, topicFilter, qos);
    }

    @Override
    public void unsubscribe(String topicFilter) throws IOException {
        // The broker subscription stays while other contexts still hold this filter.
        mqttAgent.unsubscribe(this, topicFilter);
    }
    
    @Override
    public String getSharedTopicPrefix() {
        return mqttAgent.agentConfiguration.getSharedTopicPrefix();
    }
    
    @Override
    public String getLocalTopicPrefix() {
        return mqttAgent.agentConfiguration.getLocalTopicPrefix();
    }

}
