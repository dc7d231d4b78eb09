package com.cydavik.kxusgui.logging;

import com.cydavik.kxusgui.KxUserStationKvmClient;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.ServiceException;
import com.cydavik.kxusgui.dbus.InstanceRegistry;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import app.common.logging.Logging;

/**
 * Builds the shared application logger once. It sends records to the DBus service and falls back
 * to file logging when that fails.
 */
public final class LogConfigurator {
	private static Logger logger = null;

	static final class DbusLogHandler extends Handler {
		private final KvmService service;

		/**
		 * The service is looked up when the handler is constructed.
		 */
		public DbusLogHandler() {
			service = InstanceRegistry.getRegistryService();
		}

		/**
		 * A ServiceException from checkAvailable, also when the registry is not on the bus, means the
		 * formatter is never set, and getLogger then falls back to file logging.
		 */
		public final void initialize() throws ServiceException {
			service.checkAvailable();

			setFormatter(new Formatter() {
				@Override
				public final String format(final LogRecord record) {
					// Each line has the form uniqueId:threadId:sourceClass:sourceMethod - message.
					// An attached throwable's stack trace follows on new lines.
					final StringBuilder builder = new StringBuilder()
						// add the Id to every log message
						.append(KxUserStationKvmClient.getUniqueId())
						.append(":")
						.append(Thread.currentThread().getId())
						.append(":")
						.append(record.getSourceClassName())
						.append(":")
						.append(record.getSourceMethodName())
						.append(" - ")
						.append(record.getMessage());

					if (null != record.getThrown()) {
						try {
							final StringWriter sw = new StringWriter();
							final PrintWriter pw = new PrintWriter(sw);
							record.getThrown().printStackTrace(pw);
							pw.close();
							builder.append("\n");
							builder.append(sw);
							sw.close();
						} catch (final IOException ex) {
						}
					}

					return builder.toString();
				}
			});
		}

		@Override
		public final void publish(final LogRecord record) {
			try {
				// Publishing failures are swallowed so that logging can never throw into the
				// caller.
				service.log(record.getLevel(),
						getFormatter().format(record));
			} catch (final ServiceException ex) {
			}
		}

		@Override
		public final void flush() {
		}

		@Override
		public final void close() {
		}
	}

	/**
	 * Not synchronized, so two threads calling this at the same time could both configure the
	 * logger.
	 */
	public static Logger getLogger() {
		if (null == logger) {
			final Logging configurator = Logging.getInstance();

			// assign private logger
			logger = Logging.getLogger();

			// The first comparison is always false, so only CONSOLE_LOGGING=1 enables console
			// output.
			if ("devel".equals("final")
					|| "1".equals(System.getenv("CONSOLE_LOGGING"))) {
				// log to console while developing GUI
				configurator.setConsoleLogging(true);
			}

			try {
				final DbusLogHandler handler = new DbusLogHandler();

				handler.initialize();
				configurator.addHandler(handler, true);

			} catch (final ServiceException ex) {

				Logging.setLogName("KXUserStationKvmClient");
				configurator.setFileLogging(true);

				final String message = "Could not add DBus log handler, falling back to file based one.";
				// The logger was assigned and the file opened above, so this failure is logged there.
				logger.log(Level.SEVERE, message, ex);
			}

			// read the log level from configuration
			try {
				// If the level lookup fails, the configurator is left with whatever level it
				// already had.
				configurator.setLevel(InstanceRegistry.getConfigService().getLogLevel());
				configurator.setDefaultLevel(Level.INFO);
			} catch (final ServiceException ex) {
				logger.log(Level.WARNING, "Unable to read log level from config", ex);
			}
		}

		return logger;
	}
}
