package itlm.demo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

/**
 * Appends timestamped lines to demo.log in the directory given by retrieveLogPath, and prints to
 * the console instead when that file cannot be opened.
 */
public class ApplicationLog {

  /**
   * Writer on the log file, opened on first use
   */
  static PrintWriter m_printWriter = null;

  /**
   * Name of this class, used as prefix in console messages
   */
  private static String className = "itlm.demo.ApplicationLog";

  /**
   * logFileName is the name of the file where log will be written.
   * It is set up in the static initialisation
   */
  private static String logFileName = null;

  /**
   * log message to configured log file
   */
  public static void log(String message) {
    try {
      // The writer is opened once, in append mode, and shared by both log methods, so entries from
      // earlier runs are kept.
      if (m_printWriter == null) {
        FileOutputStream fos = new FileOutputStream(logFileName, true);
        m_printWriter = new PrintWriter(fos);
      }
      m_printWriter.println(new Date().toString() + " : " + message);
      // Flushing every line puts it in the file at once. PrintWriter reports no write errors, so
      // the catch only sees a failure to open.
      m_printWriter.flush();
    } catch (IOException ioe) {
      // Left null so that the next call tries to open the file again.
      m_printWriter = null;
      System.out.println("Cannot open log. But here's the message :");
      System.out.println(message);
    }
  }

  /**
   * log message and exception stack trace to configured log file
   */
  public static void log(String message, Throwable t) {
    try {
      if (m_printWriter == null) {
        FileOutputStream fos = new FileOutputStream(logFileName, true);
        m_printWriter = new PrintWriter(fos);
      }
      m_printWriter.println(new Date().toString() + " : " + message);
      // The stack trace follows the message line and carries no timestamp of its own.
      t.printStackTrace(m_printWriter);
      m_printWriter.flush();
    } catch (IOException ioe) {
      System.out.println(message);
      System.out.println("Cannot open log. But here's the message :");
      System.out.println(message);
      t.printStackTrace();
    }
  }

  public static void main(String args[]) {
    System.out.println("log file is : "+logFileName);
  }
  
  // Initialisation static
  static {
    String osName = System.getProperty("os.name");
    // The path is joined without a separator, so it must end with one: home /home/u gives
    // /home/u/demo.log, but a DemoLogPath of /logs gives /logsdemo.log.
    logFileName = retrieveLogPath()+ "demo.log";
  }
  
  /**
   * Get the path where the log file has to be written from the "demo.properties" file.
   */
  public static String retrieveLogPath() {
    Properties demoProperties = new Properties();
    FileInputStream demoPropertiesInputStream = null;
    String logPath = System.getProperty("user.home")+System.getProperty("file.separator");
    String propertyKeyString = "DemoLogPath";

    try {
      String configFilePath = System.getProperty("user.home") + 
                         System.getProperty("file.separator") +"demo.properties";
      demoPropertiesInputStream = new FileInputStream(configFilePath);
    } catch (Exception e) {
      // Prints to System.out rather than Log, because Log writes through this class, which may
      // still be initialising.
      System.out.println(className + ".retrieveLogPath : Exception on 'new FileInputStream' = " + e.toString());
    }
    if (demoPropertiesInputStream != null) {
      try {
        demoProperties.load(demoPropertiesInputStream);
        demoPropertiesInputStream.close();
      } catch (Exception e) {
        System.out.println(className + ".retrieveLogPath : Exception on 'demoProperties.load' = " + e.toString());
      }
      // If the load failed the properties are empty, so the home directory is used.
      logPath = demoProperties.getProperty(propertyKeyString);
      if (logPath == null || logPath.equals("")) {
        logPath = System.getProperty("user.home")+System.getProperty("file.separator");
      }
    }
    return logPath;
  }


}
