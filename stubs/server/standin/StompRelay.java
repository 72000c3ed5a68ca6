// Stands in for the lab's STOMP broker on localhost:61613, where StompMessenger connects when the
// system property DEV is set: a plain relay that delivers each SEND to the subscribers of the same
// destination (the /exchange/amq.topic/... names are plain destination names here) and shows it to
// the device stand-in. It speaks the frames the stilts client sends and waits for: CONNECT ->
// CONNECTED, a RECEIPT for each frame that asks for one, MESSAGE with its subscription id.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import static java.nio.charset.StandardCharsets.UTF_8;

final class StompRelay {

    private final ServerSocket server = new ServerSocket();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong messageIds = new AtomicLong();
    /** Sees every SEND (destination, body) after it is relayed. */
    private final BiConsumer<String, String> onSend;
    private final Thread acceptor = new Thread(this::accept, "stomp-relay");

    StompRelay(int port, BiConsumer<String, String> onSend) throws IOException {
        this.onSend = onSend;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor.start();
    }

    void publish(String destination, String body) {
        for (Connection c : connections) {
            c.subscriptions.forEach((id, subscribed) -> {
                if (subscribed.equals(destination)) {
                    c.frame("MESSAGE", body, "destination", destination, "subscription", id,
                            "message-id", "m-" + messageIds.incrementAndGet());
                }
            });
        }
    }

    void close() throws IOException {
        server.close();
        for (Connection c : connections) {
            c.socket.close();
        }
        // The port is let go when the accept() under way returns, so the next relay can bind it.
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Connection c = new Connection(server.accept());
                new Thread(() -> serve(c), "stomp-connection").start();
            } catch (IOException closed) {
                // the relay was closed
            }
        }
    }

    private void serve(Connection c) {
        connections.add(c);
        try (Socket s = c.socket) {
            for (String command; (command = c.command()) != null; ) {
                Map<String, String> headers = c.headers();
                String body = c.body(headers.get("content-length"));
                String destination = headers.get("destination");
                switch (command) {
                    case "CONNECT", "STOMP" -> c.frame("CONNECTED", "", "version", "1.1");
                    case "SUBSCRIBE" -> c.subscriptions.put(headers.getOrDefault("id", destination), destination);
                    case "UNSUBSCRIBE" -> c.subscriptions.remove(headers.get("id"));
                    case "SEND" -> {
                        publish(destination, body);
                        onSend.accept(destination, body);
                    }
                    default -> { }
                }
                if (headers.containsKey("receipt")) {
                    c.frame("RECEIPT", "", "receipt-id", headers.get("receipt"));
                }
                if (command.equals("DISCONNECT")) {
                    break;
                }
            }
        } catch (IOException gone) {
            // the client went away
        } finally {
            connections.remove(c);
        }
    }

    private static final class Connection {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        /** subscription id -> destination */
        final Map<String, String> subscriptions = new ConcurrentHashMap<>();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /** The next frame's command, past heart-beat newlines; null at the end of the stream. */
        String command() throws IOException {
            for (String line; (line = line()) != null; ) {
                if (!line.isEmpty()) {
                    return line;
                }
            }
            return null;
        }

        Map<String, String> headers() throws IOException {
            Map<String, String> headers = new HashMap<>();
            for (String line; (line = line()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.putIfAbsent(line.substring(0, colon), line.substring(colon + 1));
            }
            return headers;
        }

        /** The body up to its NUL: content-length bytes when given, else up to the first NUL. */
        String body(String contentLength) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (contentLength != null) {
                body.write(in.readNBytes(Integer.parseInt(contentLength.trim())));
                in.read();
            } else {
                for (int b; (b = in.read()) > 0; ) {
                    body.write(b);
                }
            }
            return body.toString(UTF_8);
        }

        private String line() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) {
                    return null;
                }
                line.write(b);
            }
            String s = line.toString(UTF_8);
            return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
        }

        synchronized void frame(String command, String body, String... headers) {
            StringBuilder frame = new StringBuilder(command).append('\n');
            for (int i = 0; i < headers.length; i += 2) {
                frame.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
            }
            byte[] content = body.getBytes(UTF_8);
            frame.append("content-length:").append(content.length).append("\n\n");
            try {
                out.write(frame.toString().getBytes(UTF_8));
                out.write(content);
                out.write(0);
                out.flush();
            } catch (IOException gone) {
                // the reading side ends this connection
            }
        }
    }
}
