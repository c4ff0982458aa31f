/*
 * Minimal logger that prints each message to standard output as one line of time of day, level and
 * class name, with no level filtering.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {
  
  SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
  /**
   * Stays empty when built with the no-argument constructor, leaving that column blank.
   */
  String className =  "";

  public LogManager() {
  }

  public LogManager(Class name) {
    this.className = name.getName();
  }
  
  public void debug(String msg) {
    Date date = new Date();
    // Only the time of day to the millisecond is shown, for example 14:03:07.250, with no date.
    String currentDateTimeString = dateFormat.format(date); 
    System.out.println(currentDateTimeString + "  DEBUG  " + className + "  " + msg);
  }
  
  public void info(String msg) {
    Date date = new Date();
    String currentDateTimeString = dateFormat.format(date); 
    System.out.println(currentDateTimeString + "  INFO  " + className + "  " + msg);
  }
  
  public void warn(String msg) {
    Date date = new Date();
    String currentDateTimeString = dateFormat.format(date); 
    System.out.println(currentDateTimeString + "  WARN  " + className + "  " + msg);
  }
  
  public void error(String msg) {
    Date date = new Date();
    String currentDateTimeString = dateFormat.format(date); 
    System.out.println(currentDateTimeString + "  ERROR  " + className + "  " + msg);
  }

}
