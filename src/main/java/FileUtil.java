/*
 * Static helpers that read a whole byte stream as UTF-8 text and print it to standard output under
 * a title and a separator line.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class FileUtil {

  static public void getVersionInfo(String title, InputStream stream) {

    try {
      System.out.println("-----------------------------------------------");
      System.out.println(title);
      System.out.println(convertStreamToString(stream));
    } catch (Exception ex) {
      // Any read failure is printed instead of thrown, so callers never see an exception.
      System.out.println("getVersionInfo() Exception " + ex);
    }	
  }

  static public String convertStreamToString(InputStream is) throws IOException {
   
    if (is != null) {
      Writer writer = new StringWriter();

      char[] buffer = new char[1024];
      try {
        Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
          writer.write(buffer, 0, n);
        }
      } finally {
        // The stream is closed even when decoding or reading fails, so the caller gives up
        // ownership of it; a null stream yields an empty string.
        is.close();
      }
      return writer.toString();
    } else {        
      return "";
    }
  }
}
