package ej.data.pubsub.paho;

import ej.data.DataReader;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Callback used with the MQTTAgent to receive messages from the MQTT broker.
 * <p>
 * Note: the callback does not retry if any message fails processing.
 */
public class PahoMqttAgentCallback implements MqttCallback {
	
	/**
	 * MQTTAgent reference
	 */
	private final PahoMqttAgent mqttAgent;
	
	/**
	 * Constructs a callback for the given agent.
	 *
	 * @param agent The MQTTAgent for this callback.
	 */
	public PahoMqttAgentCallback(PahoMqttAgent agent) {
		mqttAgent = agent;
	}
	
	@Override
	public void connectionLost(Throwable cause) {
	}
	
	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		MqttAgentConfiguration agentConfiguration = mqttAgent.agentConfiguration;
		byte[] messagePayload = message.getPayload();
		// A snapshot copy; a listener may subscribe or unsubscribe during delivery without
		// disturbing this loop.
		Set<PahoMqttContext> contexts = mqttAgent.getMqttContextSubscribedTo(topic);
		
		for (PahoMqttContext context : contexts) {
			// A fresh stream per context, so each reader starts at the first payload byte whatever
			// earlier listeners consumed.
			ByteArrayInputStream messageInputStream = new ByteArrayInputStream(messagePayload);
			DataReader reader = agentConfiguration.newDataReader(messageInputStream, topic);
			try {
				context.listener.messageReceived(topic, reader);
			} catch (Throwable t) {
				agentConfiguration.errorOnMessageReceivedCallback(t, context, topic, message);
			}
		}
		
		
	}
	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
	
}
