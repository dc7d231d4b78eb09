package app.common.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The application's logger, set up once: console output, a file log under the log name in the
 * user's home folder, and further handlers such as the D-Bus one.
 */
public final class Logging {
  
  private static Logging instance;
  private static String logName = "application";
  
  private final Logger logger = Logger.getLogger("com.cydavik.kxusgui");
  private final List<Handler> levelHandlers = new ArrayList<Handler>();
  private Handler consoleHandler;
  private Handler fileHandler;
  
  private Logging() {
    // Records never reach the root logger's handlers, so each one is printed only by the handlers
    // added here, and never twice.
    logger.setUseParentHandlers(false);
  }
  
  public static synchronized Logging getInstance() {
    if (instance == null) {
      instance = new Logging();
    }
    return instance;
  }
  
  public static Logger getLogger() {
    return getInstance().logger;
  }
  
  /**
   * Names the file that setFileLogging writes to.
   */
  public static synchronized void setLogName(String name) {
    logName = name;
  }
  
  public synchronized void setConsoleLogging(boolean enabled) {
    if (enabled && consoleHandler == null) {
      consoleHandler = new ConsoleHandler();
      addHandler(consoleHandler, true);
    } else if (!enabled && consoleHandler != null) {
      removeHandler(consoleHandler);
      consoleHandler = null;
    }
  }
  
  /**
   * Reads logName when the file is opened, so setLogName has to come before this call to take
   * effect.
   */
  public synchronized void setFileLogging(boolean enabled) {
    if (enabled && fileHandler == null) {
      try {
        // FileHandler expands %h to the user's home folder; true appends to the records of earlier
        // runs.
        fileHandler = new FileHandler("%h/" + logName + ".log", true);
        fileHandler.setFormatter(new SimpleFormatter());
        addHandler(fileHandler, true);
      } catch (IOException e) {
        // fileHandler stays null, so a later call with true tries to open the file again.
        logger.log(Level.WARNING, "Cannot open log file " + logName, e);
      }
    } else if (!enabled && fileHandler != null) {
      removeHandler(fileHandler);
      fileHandler.close();
      fileHandler = null;
    }
  }
  
  /**
   * Adds a handler; with followLevel it takes the level that setLevel gives the logger.
   */
  public synchronized void addHandler(Handler handler, boolean followLevel) {
    if (followLevel) {
      // A null logger level means it inherits its parent's; the handler then takes ALL and lets
      // the logger do the filtering.
      handler.setLevel(logger.getLevel() != null ? logger.getLevel() : Level.ALL);
      levelHandlers.add(handler);
    }
    logger.addHandler(handler);
  }
  
  private void removeHandler(Handler handler) {
    levelHandlers.remove(handler);
    logger.removeHandler(handler);
  }
  
  /**
   * Level of the application's own records.
   */
  public synchronized void setLevel(Level level) {
    logger.setLevel(level);
    // Only handlers added with followLevel change here; the others keep their own level.
    for (Handler handler : levelHandlers) {
      handler.setLevel(level);
    }
  }
  
  /**
   * Level of every other logger in the process, such as the libraries'.
   */
  public synchronized void setDefaultLevel(Level level) {
    // Loggers with no level of their own inherit this, the application's logger too until setLevel
    // is called.
    Logger.getLogger("").setLevel(level);
  }
  
}
