package nz.co.dalvara.rw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

// Reads what the engine's stand-in heard.
final class Engine {
  // The engine's lines that start with prefix, once the main looper has run what was posted to it.
  static List<String> lines(String prefix) {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
      if (item.msg.startsWith(prefix)) {
        lines.add(item.msg);
      }
    }
    return lines;
  }
}
