/*
 * Part of the stand-in for the outside engine (nn.pp): the plain TCP line connection to the KVM
 * device stand-in that the remote-console, audio, virtual-media and smart-card stand-ins share.
 * Each command goes to the device as one text line and the device answers each with one line.
 */
package nn.pp.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class DeviceConnection {

    private static final String CLOSED = "\0closed";

    private final Socket socket;
    private final Writer out;
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    private volatile boolean closing;
    private volatile Consumer<String> notificationHandler;
    private volatile Consumer<String> commandHandler;

    /**
     * Connects and sends the first line; a refused connection or a reply other than OK throws.
     * onLost runs once, on the reader thread, when the device closes the connection.
     */
    public DeviceConnection(String host, int port, String firstLine, final Runnable onLost) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    Consumer<String> handler = notificationHandler;
                    Consumer<String> commands = commandHandler;
                    if (line.startsWith("NOTIFY ") && handler != null) {
                        handler.accept(line.substring(7));
                    } else if (line.startsWith("APDU ") && commands != null) {
                        commands.accept(line.substring(5));
                    } else {
                        replies.add(line);
                    }
                }
            } catch (IOException e) {
                // the connection is gone either way
            }
            replies.add(CLOSED);
            if (!closing && onLost != null) {
                onLost.run();
            }
        }, "device " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
        String reply = request(firstLine);
        if (!reply.startsWith("OK")) {
            close();
            // a refused first line, such as a refused LOGIN, is a refused connection
            throw new ConnectException("Device refused " + firstLine + ": " + reply);
        }
        firstReply = reply;
    }

    private final String firstReply;

    /**
     * The device's answer to the first line, such as "OK 1024x768".
     */
    public String getFirstReply() {
        return firstReply;
    }

    /**
     * Receives the lines "NOTIFY <code> <severity>" the device sends by itself.
     */
    public void setNotificationHandler(Consumer<String> handler) {
        notificationHandler = handler;
    }

    /**
     * Receives the lines "APDU <hex>" the device sends by itself: a command for the smart card.
     */
    public void setCommandHandler(Consumer<String> handler) {
        commandHandler = handler;
    }

    /**
     * Sends one line and returns the device's answer.
     */
    public synchronized String request(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
        try {
            String reply = replies.poll(10, TimeUnit.SECONDS);
            if (reply == null || reply == CLOSED) {
                replies.add(CLOSED);
                throw new IOException("Connection to the device closed");
            }
            return reply;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public boolean isOpen() {
        return !socket.isClosed() && !replies.contains(CLOSED);
    }

    /**
     * Closes the connection; onLost does not run for a close from this side.
     */
    public void close() {
        closing = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
