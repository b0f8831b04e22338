package id.galdenex.app;

import org.junit.rules.ExternalResource;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Records the lines the native core stand-in prints for each call, keeping them on the console too. */
class NativeCalls extends ExternalResource {
    private final List<String> lines = new ArrayList<>();
    private PrintStream console;

    @Override protected void before() {
        console = System.out;
        System.setOut(new PrintStream(console, true) {
            @Override public void println(String line) {
                if (line.startsWith("galdenex: ")) synchronized (lines) { lines.add(line.substring(10)); }
                super.println(line);
            }
        });
    }

    @Override protected void after() { System.setOut(console); }

    /** The calls recorded so far that start with prefix, such as "nativeTouch(". */
    List<String> of(String prefix) {
        List<String> found = new ArrayList<>();
        synchronized (lines) { for (String l : lines) if (l.startsWith(prefix)) found.add(l); }
        return found;
    }

    void clear() { synchronized (lines) { lines.clear(); } }
}
