/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.tools.Journal's native methods. Lines are written to the files
 * the journal screen reads: one file a day, <log folder>/YYYYMMDD.log, each line
 * "HH:mm:ss.SSS<TAB>Tag: message".
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.tools.Journal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Implements(value = Journal.class, isInAndroidSdk = false)
public class ShadowJournal {
    private String folder;
    private String fileName;
    private Writer writer;

    @Implementation
    protected synchronized void initialize(String folder) {
        close();
        this.folder = folder;
        if (folder != null)
            new File(folder).mkdirs();
    }

    @Implementation
    protected synchronized void internalAdd(String tag, String message) {
        write(tag, message);
    }

    @Implementation
    protected synchronized void internalDebug(String message) {
        write("Debug", message);
    }

    @Implementation
    protected synchronized void internalFlush() {
        try {
            if (writer != null)
                writer.flush();
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected synchronized void internalClose() {
        close();
    }

    @Implementation
    protected synchronized void internalShutdown() {
        close();
        folder = null;
    }

    private void write(String tag, String message) {
        if (folder == null)
            return;
        Date now = new Date();
        String name = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(now) + ".log";
        try {
            // A new day starts a new file.
            if (writer == null || !name.equals(fileName)) {
                close();
                new File(folder).mkdirs();
                writer = new OutputStreamWriter(new FileOutputStream(new File(folder, name), true), StandardCharsets.UTF_8);
                fileName = name;
            }
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(now) + "\t" + tag + ": "
                    + (message == null ? "" : message.replace('\n', ' ')) + "\n");
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    private void close() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
        fileName = null;
    }
}
