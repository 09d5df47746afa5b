package itlm.demo;

/** This class contains the log level operations
 *
 * Usage : to log an error, use :
 *  import itlm.demo.Log;
 *  ...
 *  Log.log(Log.ERROR,"METHOD : is an error log !");
 *  ...
 *  Log.log(Log.ERROR,"METHOD : is an error",e);
 */
public class Log {
  /**
   * Each higher level is more verbose. A message is written when its level is at most the current
   * one: at WARN (100), ERROR 10 and WARN 100 pass, and INFO 1000 is dropped.
   */
  public static final int ERROR = 10;
  public static final int WARN = 100;
  public static final int INFO = 1000;
  public static final int DEBUG = 10000;
  
  /**
   * Current log level
   */
  private static transient int logLevel = DEBUG;
  
  /** 
   * Get the actual log level
   */ 
  public static int getLogLevel() {
    return logLevel;
  }
  
  /**
   * Log logText if logType <= getLogLevel()
   */
  public static void log(int logType, String logText) {
    // only log if log level is enough
    if (getLogLevel() < logType) return;
    // log
    switch (logType) {
      case ERROR: ApplicationLog.log("ERROR : "+logText);
      break;
      case WARN: ApplicationLog.log("WARN  : "+logText);
      break;
      case INFO: ApplicationLog.log("INFO  : "+logText);
      break;
      case DEBUG: ApplicationLog.log("DEBUG : "+logText);
      break;
    }
  }
  
  /**
   * Log logText if logType <= getLogLevel()
   * Log e's stack trace which is the cause of this event
   */
  public static void log(int logType, String logText, Throwable e) {
    // only log if log level is enough
    if (getLogLevel() < logType) return;
    // log
    switch (logType) {
      case ERROR: ApplicationLog.log("ERROR : "+logText,e);
      break;
      case WARN: ApplicationLog.log("WARN : "+logText,e);
      break;
      case INFO: ApplicationLog.log("INFO : "+logText,e);
      break;
      case DEBUG: ApplicationLog.log("DEBUG : "+logText,e);
      break;
    }
  }

  /** 
   *  Just to test the log file
   */
  public static void main( String[] args ) {
      ApplicationLog.main(args);
  }

  /**
   * set log level, can be one of ERROR WARN INFO DEBUG
   */
  static public void setLogLevel(String logLevelText) {
    // The match is exact and case-sensitive: "warn" or any unknown text selects DEBUG, and a null
    // argument throws NullPointerException.
    if (logLevelText.equals("ERROR")) 
      Log.logLevel = ERROR;     
    else if (logLevelText.equals("WARN")) 
      Log.logLevel = WARN;     
    else if (logLevelText.equals("INFO")) 
      Log.logLevel = INFO;     
    else // DEBUG
      Log.logLevel = DEBUG;     
  }
}
