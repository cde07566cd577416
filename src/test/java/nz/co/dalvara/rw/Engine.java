package nz.co.dalvara.rw;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

// Reads what the engine's stand-in heard.
final class Engine {
  // The engine's lines that start with prefix, once the main looper has run what was posted to it.
  // Finalizers of earlier tests' objects destroy their handles at any time: those lines are left out.
  static List<String> lines(String prefix) {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
      if (item.msg.startsWith(prefix) && !item.msg.matches("\\w+\\.destroy \\d+")) {
        lines.add(item.msg);
      }
    }
    return lines;
  }

  // The calls on one handle of a class: each method's name and its other arguments.
  static List<String> calls(String cls, long handle) {
    List<String> calls = new ArrayList<String>();
    for (String line : lines(cls + ".")) {
      if (line.matches("\\S+ " + handle + "( .*)?")) {
        calls.add(line.substring(cls.length() + 1).replaceFirst(" " + handle, ""));
      }
    }
    return calls;
  }
}
