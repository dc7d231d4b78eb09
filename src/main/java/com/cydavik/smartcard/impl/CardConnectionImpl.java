package com.cydavik.smartcard.impl;

import java.io.IOException;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import com.cydavik.smartcard.SmartCardConnection;
import com.cydavik.smartcard.SmartCardException;
import com.cydavik.smartcard.SmartCardTarget;
import com.cydavik.smartcard.impl.crp.V01_00.CardStatus;

import nn.pp.common.DeviceConnection;

/**
 * Connects one local reader to a slot of the KVM target, over a line connection to the device.
 * Every line sent starts with "SMARTCARD", a verb and the slot.
 */
public final class CardConnectionImpl implements SmartCardConnection {
	/**
	 * A card put in and taken out again within one poll is not seen.
	 */
	private static final long POLL_MILLIS = 500;
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final String host;
	private final String reader;
	private final int port;
	/** Kept for a TLS connection; the device connection is plain TCP for now. */
	private final boolean secure;
	private final int timeout;
	private final int slot;
	private final String key;
	private final String swappedKey;
	private final String options;
	private final CardConfig config;
	private final SSLSocketFactory socketFactory;

	/**
	 * closing guards close alone; stopped guards stop, which deviceLost and a failed start also
	 * reach.
	 */
	private final AtomicBoolean closing = new AtomicBoolean();
	private final AtomicBoolean stopped = new AtomicBoolean();
	/**
	 * getAndSet lets only one of attachCard, relay and stop disconnect a card.
	 */
	private final AtomicReference<Card> card = new AtomicReference<Card>();
	/** Relays the device's commands to the card, off the device connection's reader thread. */
	private final ExecutorService relay = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "smartcard relay");
		thread.setDaemon(true);
		return thread;
	});
	private volatile CardSession session;
	private volatile boolean running;
	private volatile SmartCardTarget target;
	private volatile AsyncDispatcher dispatcher;
	private volatile DeviceConnection device;
	private volatile CardTerminal terminal;
	private volatile Thread monitor;

	/**
	 * Only stores; key is given for a session key, swappedKey for a session token.
	 */
	public CardConnectionImpl(String host, String reader, int port, boolean secure, int timeout, int slot, String key,
			String swappedKey, String options, CardConfig config, SSLSocketFactory socketFactory) {
		this.host = host;
		this.reader = reader;
		this.port = port;
		this.secure = secure;
		this.timeout = timeout;
		this.slot = slot;
		this.key = key;
		this.swappedKey = swappedKey;
		this.options = options;
		this.config = config;
		this.socketFactory = socketFactory;
	}

	/**
	 * Connects the reader to the device, hands it the card if one is in, relays the device's
	 * command APDUs to the card, and watches the reader until closed. Fails with an IOException
	 * when the device can't be reached or refuses.
	 */
	@Override
	public void start(SmartCardTarget target) throws IOException, SmartCardException {
		// The key wins when both are given.
		String credential = key != null ? key : swappedKey;
		if (credential == null) {
			throw new SmartCardException("No key or token for the device");
		}
		CardTerminal terminal;
		try {
			terminal = config.getRegistry().find(config.getFactory(), reader);
		} catch (CardException e) {
			throw new SmartCardException(SmartCardException.ErrorCode.NO_ACCESS, e);
		}
		if (terminal == null) {
			throw new SmartCardException("No such reader: " + reader);
		}
		this.target = target;
		this.terminal = terminal;
		dispatcher = new AsyncDispatcher();
		dispatcher.setTarget(target);
		boolean present = false;
		try {
			// Spaces become underscores so the reader name stays one word of the line: "Reader 0"
			// goes as "Reader_0".
			device = new DeviceConnection(host, port, "SMARTCARD CONNECT " + slot + " " + reader.replace(' ', '_') + " "
					+ credential + (options == null || options.isEmpty() ? "" : " " + options), this::deviceLost);
			// A notification line "12 3" gives code 12 and severity 3.
			device.setNotificationHandler(line -> target.notifyEvent(Integer.parseInt(line.split(" ")[0]), Integer.parseInt(line.split(" ")[1])));
			// One relay thread keeps commands in arrival order and one at a time at the card.
			device.setCommandHandler(command -> relay.execute(() -> relay(command)));
			try {
				present = terminal.isCardPresent();
			} catch (CardException e) {
				// A failed presence check counts as no card; the connection goes on.
				target.cardError(reader);
			}
			if (present) {
				attachCard();
			}
		} catch (IOException | RuntimeException e) {
			// running is still false here, so stop ends things without deviceLost telling the
			// target.
			stop();
			throw e;
		}
		// Set only once setup is done; deviceLost does nothing before this.
		running = true;
		target.connected(reader);
		dispatcher.dispatch(CardStatus.CARD_READER_MOUNTED.name());
		if (present) {
			dispatcher.dispatch(CardStatus.CARD_INSERTED.name());
		}
		// Copied because the lambda needs an effectively final value.
		final boolean inserted = present;
		Thread watcher = new Thread(() -> watch(inserted), "smartcard " + reader);
		watcher.setDaemon(true);
		monitor = watcher;
		watcher.start();
		if (!device.isOpen()) {
			// dropped before running was set, when deviceLost still let it be
			deviceLost();
		}
	}

	@Override
	public void reinsertCard() throws IOException {
		if (!running || stopped.get()) {
			throw new IOException("Not connected");
		}
		send("SMARTCARD REINSERT " + slot);
	}

	/**
	 * Tells the device, then lets go of the device, the card and the reader. Does nothing after
	 * the first call, nor after the device dropped the connection.
	 */
	@Override
	public void close() {
		if (!closing.compareAndSet(false, true)) {
			return;
		}
		DeviceConnection device = this.device;
		// After the device dropped the connection there is no one to tell.
		if (device != null && !stopped.get()) {
			try {
				device.request("SMARTCARD DISCONNECT " + slot);
			} catch (IOException e) {
				// closing anyway
			}
		}
		// TERMINATED goes out only when this call did the stopping; after deviceLost the target
		// already got connectionLost.
		if (stop() && dispatcher != null) {
			dispatcher.dispatch(CardStatus.TERMINATED.name());
		}
	}

	/**
	 * Connects the card in the reader, opens its session for the protocol it speaks and tells the
	 * device its ATR. A card that fails is reported to the target and let go; a device that fails
	 * throws.
	 */
	private void attachCard() throws IOException {
		try {
			Card connected = terminal.connect("*");
			card.set(connected);
			// stop may have let go of the cards before this one was stored; checking after set
			// makes sure one of them disconnects it.
			if (stopped.get()) {
				detachCard();
				return;
			}
			session = config.getSessionFactory().createSession(connected.getProtocol(), connected.getBasicChannel());
			// An unknown protocol is handled like a failing card below.
			if (session == null) {
				throw new CardException("Unsupported card protocol " + connected.getProtocol());
			}
			// The ATR goes as upper-case hex: bytes 3B 8F become "3B8F".
			send("SMARTCARD ATR " + slot + " " + HEX.formatHex(connected.getATR().getBytes()));
		} catch (CardException | IllegalStateException e) {
			// also a card that went away while being talked to
			detachCard();
			target.cardError(reader);
		}
	}

	/**
	 * Sends a command APDU of the device to the card and the card's answer back to the device.
	 * Without a card the command is dropped; a card that fails is reported to the target and let
	 * go.
	 */
	private void relay(String command) {
		// Read once so a concurrent detachCard can't clear it mid-call.
		CardSession current = session;
		if (current == null || stopped.get()) {
			return;
		}
		try {
			send("SMARTCARD APDU " + slot + " " + HEX.formatHex(current.transmit(HEX.parseHex(command))));
		} catch (CardException | IllegalStateException e) {
			// a card that went away while being talked to
			detachCard();
			target.cardError(reader);
		} catch (IOException | IllegalArgumentException e) {
			// a malformed command or answer, or a device that refused the answer or is gone
		}
	}

	private void detachCard() {
		// Cleared first so relay drops new commands before the card is disconnected.
		session = null;
		Card old = card.getAndSet(null);
		if (old != null) {
			try {
				// false leaves the card without a reset.
				old.disconnect(false);
			} catch (CardException e) {
				// the card is gone already
			}
		}
	}

	/**
	 * Sends one line; an answer other than OK is an IOException.
	 */
	private void send(String line) throws IOException {
		String reply = device.request(line);
		// Any reply starting with OK is accepted, such as "OK 1".
		if (!reply.startsWith("OK")) {
			throw new IOException("Device refused " + line + ": " + reply);
		}
	}

	/**
	 * The monitor: polls the reader until stopped, telling the device and the target of cards put
	 * in and taken out, and of the reader going away.
	 */
	private void watch(boolean present) {
		// present starts as start saw it, so a card already in is not reported twice.
		while (!stopped.get()) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			boolean listed;
			try {
				listed = config.getRegistry().find(config.getFactory(), reader) != null;
			} catch (CardException e) {
				listed = false;
			}
			// A reader no longer listed, or a listing that fails, counts as removed.
			if (!listed) {
				if (!stopped.get()) {
					target.readerRemoved(reader);
					// Runs on this thread; stop doesn't interrupt the thread that calls it.
					close();
				}
				return;
			}
			boolean now;
			try {
				now = terminal.isCardPresent();
			} catch (CardException e) {
				// A failed check is skipped; the next poll tries again.
				continue;
			}
			if (now == present || stopped.get()) {
				continue;
			}
			// Updated before telling the device, so a refused line is not sent again.
			present = now;
			try {
				if (now) {
					dispatcher.dispatch(CardStatus.CARD_INSERTED.name());
					send("SMARTCARD CARD " + slot + " INSERTED");
					attachCard();
				} else {
					detachCard();
					dispatcher.dispatch(CardStatus.CARD_REMOVED.name());
					send("SMARTCARD CARD " + slot + " REMOVED");
				}
			} catch (IOException e) {
				// With the device gone, deviceLost reports it once and the monitor ends.
				if (!device.isOpen()) {
					deviceLost();
					return;
				}
				// the device refused the line: the card state here is still what it is
			}
		}
	}

	/** Runs when the device closes the connection. */
	private void deviceLost() {
		// running keeps this silent during start, which calls it again at its end.
		if (running && stop()) {
			target.connectionLost(new IOException("SmartCard connection closed by the device"));
		}
	}

	/**
	 * Lets go of the monitor, the device connection and the card, once; true for the call that did.
	 */
	private boolean stop() {
		if (!stopped.compareAndSet(false, true)) {
			return false;
		}
		Thread watcher = monitor;
		// The monitor calling stop through close ends on stopped without an interrupt.
		if (watcher != null && watcher != Thread.currentThread()) {
			watcher.interrupt();
		}
		relay.shutdown();
		DeviceConnection device = this.device;
		if (device != null) {
			device.close();
		}
		detachCard();
		return true;
	}
}
