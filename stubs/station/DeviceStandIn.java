/*
 * Stand-in for the KVM device that the client's remote-console engine connects to: a plain TCP
 * server on 127.0.0.1 that takes one text line per command and answers each with one line.
 */
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers its connections 1, 2, 3, ... and prints "device[n]: connected", every line received as
 * "device[n]: line", and "device[n]: closed". "DROP n" closes connection n and "DROP" closes all
 * other open connections; either then ends the connection it came on. "FAIL text" makes the next
 * line that starts with the text fail, from any connection, and "SLOW text" answers it two seconds
 * late, as a slow device does. "NOTIFY code severity n" sends a notification to connection n,
 * "APDU n hex" sends a smart card's command APDU to connection n, and "REREGISTER" makes the
 * registry ask clients to register again.
 */
final class DeviceStandIn {

    private final ServerSocket server;
    private final String size;
    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, Socket> open = new ConcurrentHashMap<>();
    private final Map<Integer, Writer> writers = new ConcurrentHashMap<>();
    private final Runnable reregister;

    /** Binds to 127.0.0.1:port; the screen size is what LOGIN answers, as "WxH". */
    DeviceStandIn(int port, String size, Runnable reregister) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.size = size;
        this.reregister = reregister;
    }

    /** Accepts connections until the program ends, one thread each. */
    void serve() throws IOException {
        while (true) {
            Socket socket = server.accept();
            int id = lastId.incrementAndGet();
            open.put(id, socket);
            StationStandIn.print("device[" + id + "]: connected");
            Thread t = new Thread(() -> talk(id, socket), "device-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    /** The USB slots: 1 primary (CD-ROM/ISO), 4 hub (mass storage), 8|16 smart card or audio. */
    private static final String SLOT_FLAGS = "1 4 24 24";

    /** The server images offered for remote ISO mounts. */
    private static final String ISO_IMAGES = "fileserver:/iso/tools.iso;fileserver:/iso/install.iso";

    /** The USB profiles as "id,std|custom,name"; the first is active at start. */
    private static final String[] USB_PROFILES = { "1,std,Generic", "2,std,Troubleshooting 1", "3,custom,BIOS Keyboard" };

    private volatile String activeProfile = "1";
    /** A line starting with this text is answered with an error once ("FAIL <text>"). */
    private volatile String failNext;
    /** A line starting with this text is answered two seconds late once ("SLOW <text>"). */
    private volatile String slowNext;
    private final Map<String, String> audioStreams = new ConcurrentHashMap<>();
    /** The connection the audio streams came on; they end with it. */
    private volatile int audioConnection;

    /**
     * The answer to one command line. LOGIN &lt;portId&gt; &lt;credential kind&gt; gives the
     * screen size; VM CONFIG, ISO LIST, USB PROFILES and AUDIO STATUS report the device's state,
     * USB PROFILE and AUDIO CONNECT/DISCONNECT change it; everything else is acknowledged.
     */
    String reply(int id, String line) {
        String[] words = line.trim().split("\\s+");
        String command = words.length > 1 ? words[0] + " " + words[1] : words[0];
        String slow = slowNext;
        if (slow != null && line.startsWith(slow)) {
            slowNext = null;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String failing = failNext;
        if (failing != null && line.startsWith(failing)) {
            failNext = null;
            return "ERROR " + failing + " refused";
        } else if (words[0].equals("FAIL") && words.length > 1) {
            failNext = line.trim().substring(5);
        } else if (words[0].equals("SLOW") && words.length > 1) {
            slowNext = line.trim().substring(5);
        } else if (words[0].equals("REREGISTER")) {
            reregister.run();
        } else if (words[0].equals("NOTIFY") && words.length == 4) {
            sendTo(Integer.parseInt(words[3]), "NOTIFY " + words[1] + " " + words[2]);
        } else if (words[0].equals("APDU") && words.length == 3) {
            sendTo(Integer.parseInt(words[1]), "APDU " + words[2]);
        } else if (words[0].equals("LOGIN")) {
            // a LOGIN without a port id is refused
            return words.length == 3 ? "OK " + size : "ERROR LOGIN without a port id";
        } else if (command.equals("VM CONFIG")) {
            return "OK " + SLOT_FLAGS;
        } else if (command.equals("ISO LIST")) {
            return "OK " + ISO_IMAGES;
        } else if (command.equals("USB PROFILES")) {
            return "OK " + activeProfile + ";" + String.join(";", USB_PROFILES);
        } else if (command.equals("USB PROFILE") && words.length == 3) {
            activeProfile = words[2];
        } else if (command.equals("AUDIO CONNECT") && words.length >= 6) {
            audioConnection = id;
            audioStreams.put("PLAYBACK", words[4]);
            audioStreams.put("CAPTURE", words[5]);
        } else if (command.equals("AUDIO DISCONNECT")) {
            audioStreams.clear();
        } else if (command.equals("AUDIO STATUS") && words.length == 3) {
            return "OK " + audioStreams.getOrDefault(words[2], "-");
        }
        return "OK";
    }

    private void talk(int id, Socket socket) {
        try (socket;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(),
                        StandardCharsets.UTF_8)) {
            writers.put(id, out);
            String line;
            while ((line = in.readLine()) != null) {
                StationStandIn.print("device[" + id + "]: " + line);
                synchronized (out) {
                    out.write(reply(id, line) + "\n");
                    out.flush();
                }
                if (drop(id, line)) {
                    break;
                }
            }
        } catch (IOException e) {
            // Closed by a DROP, or reset by the peer: either way the connection is over.
        } finally {
            open.remove(id);
            writers.remove(id);
            if (audioConnection == id) {
                audioStreams.clear();
            }
            StationStandIn.print("device[" + id + "]: closed");
        }
    }

    /**
     * Carries out a DROP line from connection id, after its answer has been sent, and returns
     * whether it was one. The connection a DROP came on is ended too, so that a one-shot sender
     * such as {@code echo DROP | nc 127.0.0.1 <port>} sees end of stream and exits.
     */
    private boolean drop(int id, String line) {
        String[] words = line.trim().split("\\s+");
        if (!words[0].equals("DROP") || words.length > 2) {
            return false;
        }
        if (words.length == 2) {
            if (words[1].matches("\\d{1,9}")) {
                close(Integer.parseInt(words[1]));
            }
            return true;
        }
        for (Integer other : open.keySet()) {
            if (other != id) {
                close(other);
            }
        }
        return true;
    }

    /** Sends a line of its own to connection id, such as a notification. */
    private void sendTo(int id, String line) {
        Writer out = writers.get(id);
        if (out == null) {
            return;
        }
        try {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the connection is closing
        }
    }

    private void close(int id) {
        Socket socket = open.get(id);
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
