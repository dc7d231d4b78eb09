/*
 * Stand-in for the station the KVM client runs on: its Config and KvmClientRegistry services on
 * the system D-Bus bus (ConfigStandIn, RegistryStandIn) and the KVM device the client's
 * remote-console engine talks to (DeviceStandIn).
 */
package station;

import java.io.File;

import org.freedesktop.dbus.DBusConnection;

import com.cydavik.kxus.KvmClientRegistry;

import app.valneren.NativeLibraryLoader;

/**
 * Starts the station stand-in.
 *
 * <pre>java station.StationStandIn [-DEVICE_PORT port] [-DEVICE_SIZE WxH] [-SETTINGS file]</pre>
 *
 * All output goes to stdout, one line per event; "station ready" is printed once both bus names
 * are taken and the device listens.
 */
public final class StationStandIn {

    static final String CONFIG_BUS_NAME = "com.cydavik.kxus.config";
    static final String CONFIG_PATH = "/com/cydavik/kxus/Config/0";
    static final String REGISTRY_BUS_NAME = "com.cydavik.kxus.kvm_client_registry";
    static final String REGISTRY_PATH = "/com/cydavik/kxus/KvmClientRegistry/0";

    private static final String USAGE = "usage: java station.StationStandIn [-DEVICE_PORT <port>]"
            + " [-DEVICE_SIZE <w>x<h>] [-SETTINGS <file>]";

    private StationStandIn() {
    }

    /** Prints one line on stdout and flushes it; used by every part so lines never mix. */
    static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            // The bus connection's threads would keep the JVM alive, so end it here.
            print("station: failed: " + e);
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        int devicePort = 5900;
        String deviceSize = "1024x768";
        String settings = "stubs/station/station.properties";
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                fail("missing value for " + args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "-DEVICE_PORT":
                    if (!value.matches("\\d{1,5}") || Integer.parseInt(value) > 65535) {
                        fail("bad port: " + value);
                    }
                    devicePort = Integer.parseInt(value);
                    break;
                case "-DEVICE_SIZE":
                    if (!value.matches("\\d+x\\d+")) {
                        fail("bad size (want <w>x<h>): " + value);
                    }
                    deviceSize = value;
                    break;
                case "-SETTINGS":
                    settings = value;
                    break;
                default:
                    fail("unknown option: " + args[i]);
            }
        }

        // As the client does: libunix-java comes from the class path, not from java.library.path.
        System.setProperty("cx.ath.matthew.dontLoadLibraries", "True");
        NativeLibraryLoader.loadLibrary("libunix-java");
        DBusConnection bus = DBusConnection.getConnection(DBusConnection.SYSTEM);

        ConfigStandIn config = new ConfigStandIn(bus, CONFIG_PATH, new File(settings));
        RegistryStandIn registry = new RegistryStandIn(REGISTRY_PATH);
        // Objects first, names second, so whoever sees a name can call its object at once.
        bus.exportObject(CONFIG_PATH, config);
        bus.exportObject(REGISTRY_PATH, registry);
        bus.requestBusName(CONFIG_BUS_NAME);
        bus.requestBusName(REGISTRY_BUS_NAME);
        print("station: bus names " + CONFIG_BUS_NAME + " and " + REGISTRY_BUS_NAME + " taken");
        config.watchSettings();

        DeviceStandIn device = new DeviceStandIn(devicePort, deviceSize, () -> {
            try {
                bus.sendSignal(new KvmClientRegistry.reregister_client(REGISTRY_PATH));
                print("registry: sent reregister_client");
            } catch (Exception e) {
                print("registry: could not send reregister_client: " + e);
            }
        });
        print("device: listening on 127.0.0.1:" + devicePort + ", screen " + deviceSize);

        bus.sendSignal(new KvmClientRegistry.reregister_client(REGISTRY_PATH));
        print("registry: sent reregister_client");
        print("station ready");
        device.serve();
    }

    private static void fail(String message) {
        print(message);
        print(USAGE);
        System.exit(2);
    }
}
