/*
 * Manages one STOMP broker connection for a user. connect resolves protocol, host and port, either
 * fixed local values or endpoint info fetched through the User client, then opens the client and
 * starts a daemon timer that watches for disconnection. subscribe records each destination with
 * its listener in a concurrent map before registering it, so resubscribe can replay the map after
 * the timer reconnects. Incoming frames are decoded by the listener's own deserialize and then
 * passed to its onMessage. Publish methods substitute the device id into wildcard routing keys,
 * and disconnect stops the timer, closes the client and forgets the subscriptions.
 */
package com.quarorix.liblabclient.async;

import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.type.PatateModeConfig;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.projectodd.stilts.stomp.StompException;
import org.projectodd.stilts.stomp.StompMessage;
import org.projectodd.stilts.stomp.StompMessages;
import org.projectodd.stilts.stomp.client.MessageHandler;
import org.projectodd.stilts.stomp.client.StompClient;

public class StompMessenger {

	private static final String DEV_BRK = "localhost";

	/* Protocol stuff that shouldn't be changed */
	private static final String STOMP_PROTO = "stomp";
	private static final String STOMP_PROTO_SSL = "stomp+ssl";
	/**
	 * This port is used only for the local broker; remote brokers supply their port in the
	 * endpoint info.
	 */
	private static final int STOMP_PORT = 61613;
	/**
	 * Per-user queues are named prefix + userId + suffix; for example, userId 42 gives
	 * stomp-42-attr.
	 */
	private static final String STOMP_Q_PREFIX = "stomp-";
	private static final String STOMP_Q_DATA = "-data";
	private static final String STOMP_Q_ATTR = "-attr";
	private static final String STOMP_Q_WARMUP = "-dinit";
	private static final String MQTT_EXCHANGE = "amq.topic";

	/* Stomp reconnection stuff */
	private static final long STOMP_CON_CHECK_INTERVAL = 2000;
	/**
	 * Both intervals are in milliseconds: the watcher runs every 2000 ms, pauses 2000 ms after a
	 * failed attempt, and makes at most 3 attempts per run.
	 */
	private static final long STOMP_RECO_TRY_INTERVAL = 2000;
	private static final long STOMP_RECO_TRY_ATTEMPT = 3;

	/* Pub/Sub stuff in case AMQ changes something */
	private static final String STOMP_K_PING = "device.*.ping";
	/**
	 * The * in each key is replaced by the device id. Keys ending in .push are the ones subscribed
	 * to; the others are published to.
	 */
	private static final String STOMP_X_PING = "amq.topic";
	private static final String STOMP_K_PING_PUSH = "device.*.ping.push";

	private static final String STOMP_K_DIRECT_PULL = "device.*.refresh_cal";
	private static final String STOMP_X_DIRECT_PULL = "amq.topic";
	private static final String STOMP_K_DIRECT_PULL_PUSH = "device.*.refresh_cal.push";

	private static final String STOMP_K_PULL = "device.*.refresh";
	private static final String STOMP_X_PULL = "app-data-refresh-pull-exchange";

	private static final String STOMP_K_PATATE = "device.*.patate";
	private static final String STOMP_X_PATATE = "amq.topic";
	private static final String STOMP_K_PATATE_PUSH = "device.*.patate.push";

	private static final Logger logger = Logger.getLogger(StompMessenger.class.getName());

	/**
	 * User ID
	 */
	private final int userId;

	/**
	 * JWT authentication token
	 */
	private final String jwt;

	/**
	 * Reconnection timer
	 */
	private Timer autoRecoTimer;

	/**
	 * Core STOMP client
	 */
	private StompClient client;

	/**
	 * Keep track of all the subscriptions so they can be resubscribed in case of disconnection.
	 */
	private ConcurrentMap<String, StompMessageListener<?>> subscriptions = new ConcurrentHashMap<String, StompMessageListener<?>>();

	/**
	 * Retrieves STOMP connection information
	 */
	private User apiClient;

	/**
	 * The context is built once here and is used only when the resolved protocol ends in +ssl.
	 */
	private final SSLContext sslContext;

	public StompMessenger(User apiClient, final int userId, final String jwt) {
		this.userId = userId;
		this.jwt = jwt;
		this.apiClient = apiClient;
		sslContext = buildSSLContext();
	}

	public void connect() throws Exception {
		// The array is laid out as {protocol, host, port}. It is null when no environment matches,
		// and this line then throws NullPointerException.
		Object[] connParams = getBrokerHostAndPort();
		connect((String) connParams[0], (String) connParams[1], (int) connParams[2]);
	}

	public void connect(String protocol, String broker, int port) throws Exception {
		// The user ID and JWT travel as the URI user info, userId:jwt, with root path /.
		URI uri = new URI(protocol, userId + ":" + jwt, broker, port, "/", null, null);

		// The client is created on the first call only. Later calls, including reconnects from the
		// timer, reuse it and ignore a different protocol, broker or port.
		if (client == null) {
			// Create a client
			if (protocol.endsWith("+ssl"))
				client = new StompClient(uri, sslContext);
			else
				client = new StompClient(uri);
		}

		// Attempts to establish a connection to the server
		if (!client.isConnected()) {
			// Each connect that opens the link restarts the watcher, which first cancels any
			// earlier timer.
			client.connect();
			startAutoReconnectTask();
		}
	}

	public synchronized void disconnect() throws Exception {
		// The timer is cancelled first so the reconnect task cannot reopen the connection; a task
		// already running sees the timer gone before it reconnects.
		// Subscriptions are cleared so a later connect does not replay them.
		if (autoRecoTimer != null) {
			autoRecoTimer.cancel();
			autoRecoTimer = null;
		}
		// client is null until the first connect, so this call, isConnected and publish all throw
		// NullPointerException if used before it.
		client.disconnect();
		try {
			subscriptions.clear();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Couldn't empty subscriptions cache", e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void subscribeToDeviceWarmUp(final WarmUpMessageListener listener) {
		// For example, userId 42 subscribes to stomp-42-dinit.
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_WARMUP);
	}

	public void subscribeToDeviceAttributeChanges(final AttributeMessageListener listener) {
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_ATTR);
	}

	@Deprecated
	public void subscribeToDatapointValues(final DatapointMessageListener listener) {
		subscribe(listener, STOMP_Q_PREFIX + userId + STOMP_Q_DATA);
	}

	public void subscribeToPatateMode(final SimpleDatapointMessageListener listener, String device) {
		// For example, device abc gives /exchange/amq.topic/device.abc.patate.push.
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_PATATE_PUSH.replace("*", device));
	}

	public void subscribeToDirectPullToRefresh(final SimpleDatapointMessageListener listener, String device) {
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_DIRECT_PULL_PUSH.replace("*", device));
	}

	public void subscribeToPing(final StringMessageListener listener, final String device) {
		subscribe(listener, "/exchange/" + MQTT_EXCHANGE + "/" + STOMP_K_PING_PUSH.replace("*", device));
	}

	@Deprecated
	public void publishPullToRefresh(String device) {
		publish("/exchange/" + STOMP_X_PULL + "/" + STOMP_K_PULL.replace("*", device), device);
	}

	public void publishDirectPullToRefresh(String device) {
		publish("/exchange/" + STOMP_X_DIRECT_PULL + "/" + STOMP_K_DIRECT_PULL.replace("*", device), device);
	}

	public void publishStartPatateMode(String device, PatateModeConfig cfg) {

		// Limits apply only when switching on: refreshFreq 1 or ttl 11 is rejected, while onOff
		// values other than 1 pass unchecked. The payload is cfg.toString().
		if (cfg.onOff == 1) {
			if (cfg.refreshFreq < 2)
				throw new IllegalArgumentException("Refresh frequency can't be less than 2");
			if (cfg.ttl > 10)
				throw new IllegalArgumentException("TTL can't be more than 10");
		}

		publish("/exchange/" + STOMP_X_PATATE + "/" + STOMP_K_PATATE.replace("*", device), cfg.toString());
	}

	/**
	 * Ping: pub to <code>device.id.ping</code> / sub to <code>device.id.ping.push</code>
	 * 
	 * @param deviceUuid
	 */
	public void ping(String deviceUuid) {
		// The body is empty; any reply arrives on the .push key that subscribeToPing listens to.
		publish("/exchange/" + STOMP_X_PING + "/" + STOMP_K_PING.replace("*", deviceUuid), "");
	}

	private void publish(String destination, String content) {
		client.send(StompMessages.createStompMessage(destination, content));
	}

	private <T> void subscribe(final StompMessageListener<T> listener, final String queue) {
		// The destination is recorded before subscribing so a reconnect replays it; a second
		// subscribe to the same destination replaces the recorded listener.
		subscriptions.put(queue, listener);

		doSubscribe(listener, queue);
	}

	private <T> void doSubscribe(final StompMessageListener<T> listener, final String queue) {
		try {
			// The handler wraps each frame's id, destination and deserialized body in a
			// BasicStompMessage. Any exception from deserialize or onMessage is logged here and
			// not passed back to the STOMP client.
			client.subscribe(queue).withMessageHandler(new MessageHandler() {
				@Override
				public void handle(StompMessage message) {
					if (listener != null) {
						try {
							BasicStompMessage<T> basicMessage = new BasicStompMessage<T>();
							basicMessage.id = message.getId();
							basicMessage.content = listener.deserialize(message.getContentAsString());
							basicMessage.destination = message.getDestination();
							listener.onMessage(basicMessage);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error handling message " + message.getContentAsString(), e);
						}
					} else {
						// NPE trap
						try {
							// A null listener removes its destination from the map, so resubscribe
							// no longer replays it.
							logger.log(Level.WARNING, "Removing null listener for queue " + queue);
							subscriptions.remove(queue);
						} catch (Exception ex) {
							// NOP
						}
					}
				}
			}).start();
		} catch (StompException e) {
			logger.log(Level.SEVERE, "Error subscribing", e);
			// The destination stays in the map although subscribing failed, so the next
			// resubscribe tries it again.
			throw new RuntimeException(e);
		}
	}

	private void resubscribe() {
		// This runs after each reconnect by the watcher and registers every recorded destination
		// again on the same client.
		for (Map.Entry<String, StompMessageListener<?>> e : subscriptions.entrySet()) {
			doSubscribe(e.getValue(), e.getKey());
		}
	}

	private void startAutoReconnectTask() {
		if (autoRecoTimer != null) {
			autoRecoTimer.cancel();
		}
		// A daemon timer does not keep the JVM alive. The task runs at once and then every 2000
		// ms.
		autoRecoTimer = new Timer(true);

		autoRecoTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (client.isDisconnected()) {
					logger.log(Level.WARNING, "Client disconnected, trying to reconnect");
					// Trace: three failed attempts raise nbrTries to 4 with a 2000 ms pause after
					// each, which ends this run, and the next tick starts over. A success resets
					// nbrTries to 0, and the loop stops because isConnected is now true.
					int nbrTries = 1;

					// We'll try to reconnect X times, if failed, at the next tick we'll retry to reconnect again
					while (!isConnected() && nbrTries <= STOMP_RECO_TRY_ATTEMPT) {
						try {
							// The old connection is closed first, with errors ignored, before
							// connect is tried again on the same client.
							client.disconnect();
						} catch (Exception e) {
							// NOP
						}
						try {
							// A successful connect() also calls startAutoReconnectTask, which
							// replaces this timer with a fresh one. After a disconnect() the timer
							// is gone and this task ends.
							synchronized (StompMessenger.this) {
								if (autoRecoTimer == null)
									return;
								connect();
							}
							// Replay happens outside the lock; an exception here counts as a
							// failed attempt, just like a failed connect.
							resubscribe();
							nbrTries = 0;
						} catch (Exception e) {
							logger.log(Level.WARNING, "Reconnect failed, attempt " + nbrTries);
							nbrTries++;
						}

						if (!client.isConnected()) {
							try {
								// The pause happens only while still disconnected, so a successful
								// attempt is logged at once.
								Thread.sleep(STOMP_RECO_TRY_INTERVAL);
							} catch (InterruptedException e) {
								// NOP
							}
						} else {
							logger.log(Level.INFO, "Reconnection succeeded");
						}
					}
				}
			}
		}, 0, STOMP_CON_CHECK_INTERVAL);
	}

	private Object[] getBrokerHostAndPort() {
		// Dev mode
		if (System.getProperty("DEV") != null) {
			// Precedence: the DEV system property wins, then any server property or the TARGET_ENV
			// variable, then the client's environment; otherwise the result is null.
			return new Object[] { STOMP_PROTO, DEV_BRK, STOMP_PORT };
		}

		if (System.getProperty("TESTSERVER") != null || System.getProperty("UATSERVER") != null
				|| System.getProperty("PRODSERVER") != null || System.getenv("TARGET_ENV") != null) {
			return getBrokerConnectionInfo();
		}

		if (apiClient.GetEnvironment() != null) {
			switch (apiClient.GetEnvironment()) {
			case LOCAL:
				return new Object[] { STOMP_PROTO, DEV_BRK, STOMP_PORT };
			case TEST:
			case UAT:
			case PROD:
				return getBrokerConnectionInfo();
			default:
				break;
			}
		}

		return null;
	}

	private Object[] getBrokerConnectionInfo() {
		StompEndPointInfo info = apiClient.GetStompEndPointInfo();

		// useSsl selects stomp+ssl, which makes connect build the client with sslContext.
		return new Object[] { info.useSsl ? STOMP_PROTO_SSL : STOMP_PROTO, info.getIp(), info.getPort() };
	}

	private SSLContext buildSSLContext() {
		SSLContext context = null;
		try {
			// Starts from the default context, which is kept as is under Java specification
			// version 1.8.
			context = SSLContext.getDefault();

			SSLSocketFactory factory = context.getSocketFactory();
			SSLSocket socket = (SSLSocket) factory.createSocket();
			List<String> supportedProtocolsAsList = Arrays.asList(socket.getSupportedProtocols());

			String baseProtocol = "";

			// Any other version, such as 11 parsed as 11.0, takes the probing branch.
			if (Double.parseDouble(System.getProperty("java.specification.version")) == 1.8)
				baseProtocol = "TLSv1.2";
			else
				baseProtocol = "TLSv1";


			if (baseProtocol.equals("TLSv1")) {
				String bestProtocol = "TLSv1";

				// The probe socket's supported protocols decide: TLSv1.2 first, then TLSv1.1, and
				// if neither is supported the default context stays.
				if (supportedProtocolsAsList.contains("TLSv1.2")) {
					bestProtocol = "TLSv1.2";
				} else if (supportedProtocolsAsList.contains("TLSv1.1")) {
					bestProtocol = "TLSv1.1";
				}

				if (!bestProtocol.equals(baseProtocol)) {
					//In this case, creating a new SSL context instance
					SSLContext instance = SSLContext.getInstance(bestProtocol);
					// With null managers and a null random source, init uses the platform
					// defaults.
					instance.init(null, null, null);
					context = instance;
				}
			}


		} catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
			// NOP
		}

		// On an exception, the context obtained so far is returned, which is null if getDefault
		// itself failed.
		return context;
	}

	/** Every message consumed from the queue must be processed by a listener inheriting from here */
	public interface StompMessageListener<T> {
		/**
		 * Callback when a new messages is consumed.
		 * 
		 * @param message
		 *            the content of the message
		 */
		void onMessage(BasicStompMessage<T> message);

		/**
		 * Deserialize an incoming message into a POJO
		 * 
		 * @param content
		 *            message
		 * @return POJO representing the message
		 */
		T deserialize(String content);
	}

	public static class BasicStompMessage<T> {
		/**
		 * The handler in doSubscribe fills these fields: id and destination come from the frame,
		 * and content comes from the listener's deserialize.
		 */
		public String id;
		public String destination;
		public T content;
	}
}
