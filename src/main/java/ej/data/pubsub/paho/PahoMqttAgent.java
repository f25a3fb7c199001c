package ej.data.pubsub.paho;

import ej.data.pubsub.MqttAgent;
import ej.data.pubsub.MqttContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MqttAgent implementation for the Eclipse Paho library.
 */
public class PahoMqttAgent implements MqttAgent {
    /**
     * The identity of this agent.
     */
    private final String id;

    /**
     * The mqtt client
     */
    protected IMqttAsyncClient mqttClient;

    /**
     * Agent configuration
     */
    protected final MqttAgentConfiguration agentConfiguration;

    /**
     * Topics to which at least one context/listener is subscribed
     */
    protected Map<String /*topic*/, Set<PahoMqttContext>> subscribedTopics;

    /**
     * The MqttAgent manages the connection between the platform and an MQTT
     * broker.
     *
     * @param id
     *            The identity of this agent.
     * @param mqttClient
     *            An MQTT client which is already connected to a broker. Note
     *            that setCallback should not be used on the client.
     * @param agentConfiguration
     *            The configuration used to create readers and writers and to
     *            handle listener errors.
     */
    public PahoMqttAgent(String id, IMqttAsyncClient mqttClient, MqttAgentConfiguration agentConfiguration) {
        this.id = id;
        this.mqttClient = mqttClient;
        this.agentConfiguration = agentConfiguration;
        subscribedTopics = new HashMap<String, Set<PahoMqttContext>>();

        // Installs the agent's own callback, replacing any callback already on the client;
        // messages reach contexts only through it, so the client must not get another one later.
        mqttClient.setCallback(new PahoMqttAgentCallback(this));
    }

    /**
     * Creates a communication channel with this Agent.
     *
     * @return A new context in which to publish or subscribe.
     */
    public MqttContext newMqttContext() {
        return new PahoMqttContext(this);
    }

    /**
     *
     * @return The id of the agent.
     */
    public String getId() {
        return id;
    }

    /**
     * Subscribes the context to the given topic filter.
     * 
     * @param connection
     *            The context to which messages from the filtered topic will be
     *            delivered.
     * @param topicFilter
     *            The topic to match against published messages
     * @param qos
     *            The quality of service of the subscription
     * @throws IOException
     *             If the underlying Paho library throws an exception.
     */
    public synchronized void subscribe(PahoMqttContext connection, String topicFilter, int qos) throws IOException {
        // Keyed by the exact filter string; contexts live in a set, so subscribing the same
        // context twice leaves one entry and one unsubscribe removes it.
        Set<PahoMqttContext> connectionsForThisTopic = subscribedTopics.get(topicFilter);
        if (connectionsForThisTopic == null) {
            connectionsForThisTopic = new HashSet<PahoMqttContext>();
            subscribedTopics.put(topicFilter, connectionsForThisTopic);
        }
        // The context is registered before the broker call and stays registered if that call
        // throws.
        connectionsForThisTopic.add(connection);
        try {
            // Sent on every call, even when the filter is already subscribed, so the broker
            // receives this call's qos.
            mqttClient.subscribe(topicFilter, qos);
        } catch (MqttException e) {
            throw new IOException(e);
        }

    }

    /**
     * Removes a previous subscription for this context from the agent. The
     * topic filter is unsubscribed from the broker once no context listens to
     * it anymore.
     * 
     * @param connection
     *            The context to unsubscribe for.
     * @param topicFilter
     *            The topic to stop listening to
     * @throws IOException
     *             If the underlying Paho library throws an exception.
     */
    public synchronized void unsubscribe(PahoMqttContext connection, String topicFilter) throws IOException {
        Set<PahoMqttContext> connectionsForThisTopic = subscribedTopics.get(topicFilter);
        if (connectionsForThisTopic != null) {
            connectionsForThisTopic.remove(connection);
            // The broker subscription is kept while any context still listens.
            if (connectionsForThisTopic.isEmpty()) {
                try {
                    mqttClient.unsubscribe(topicFilter);
                    // The map entry is dropped only after the broker accepts the unsubscribe; on
                    // failure the empty set stays, and a later unsubscribe for that filter tries
                    // again.
                    subscribedTopics.remove(topicFilter);
                } catch (MqttException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    /**
     * Removes the context from all its remaining subscriptions, unsubscribing
     * topic filters that no context listens to anymore.
     */
    public synchronized void cleanupConnection(PahoMqttContext connection) {
        // Unlike unsubscribe, emptied sets stay in the map, and broker errors are swallowed so
        // this method never throws.
        for (Map.Entry<String, Set<PahoMqttContext>> topicFilterEntry : subscribedTopics.entrySet()) {
            Set<PahoMqttContext> connections = topicFilterEntry.getValue();
            if (connections != null && connections.contains(connection)) {
                connections.remove(connection);
                if (connections.isEmpty()) {
                    try {
                        mqttClient.unsubscribe(topicFilterEntry.getKey());
                    } catch (MqttException e) {
                        // ignore
                    }

                }

            }
        }
    }

    /**
     * Gets a set of contexts that are subscribed to the given topic. This is to
     * be used on receiving an MQTT message, where we have to map the message
     * back to tasks which can handle the message.
     * <p>
     * Note: This method should only be called from PahoMqttAgentCallback.
     *
     * @param topic
     *            The MQTT topic whose subscribers are being queried
     * @return A copy of the contexts subscribed to a filter that matches the
     *         topic, empty if none.
     */
    public synchronized Set<PahoMqttContext> getMqttContextSubscribedTo(String topic) {
        // Returns a copy so the callback can iterate and call listeners without holding the
        // agent lock while other threads subscribe or unsubscribe.
        Set<PahoMqttContext> contexts = new HashSet<PahoMqttContext>();
        String[] topicLevels = topic.split("/", -1);
        for (Map.Entry<String, Set<PahoMqttContext>> topicFilterEntry : subscribedTopics.entrySet()) {
            if (matches(topicFilterEntry.getKey(), topicLevels)) {
                contexts.addAll(topicFilterEntry.getValue());
            }
        }
        return contexts;
    }

    /**
     * Tells whether the topic filter, with its + and # wildcards, matches the topic split into
     * its levels.
     */
    private static boolean matches(String topicFilter, String[] topicLevels) {
        // Topics that start with $ are matched only by filters that do not start with a wildcard.
        if (topicLevels[0].startsWith("$") && (topicFilter.startsWith("+") || topicFilter.startsWith("#"))) {
            return false;
        }
        String[] filterLevels = topicFilter.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            // # also matches the parent level: a/# matches a.
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }

    public void close() {
        try {
            // A failed disconnect, as after a lost connection, still forces the disconnect and
            // closes the client; a MqttException is only printed.
            try {
                mqttClient.disconnect().waitForCompletion();
            } finally {
                mqttClient.disconnectForcibly();
                mqttClient.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

}
