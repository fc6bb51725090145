package fi.lorvodex.eid.logging;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.logging.FileHandler;

/**
 * Extension of FileHandler that exposes the log files in use.
 * The implementation reads the private "files" field of FileHandler via reflection,
 * so it depends on the JDK class layout.
 */
public class CustomFileHandler extends FileHandler {

    private Field files;

    public CustomFileHandler() throws IOException, SecurityException {
        super();
    }

    public CustomFileHandler(String pattern) throws IOException, SecurityException {
        super(pattern);
    }

    public CustomFileHandler(String pattern, boolean append) throws IOException, SecurityException {
        super(pattern, append);
    }

    public CustomFileHandler(String pattern, int limit, int count) throws IOException, SecurityException {
        super(pattern, limit, count);
    }

    public CustomFileHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException {
        super(pattern, limit, count, append);
    }

    public CustomFileHandler(String pattern, long limit, int count, boolean append) throws IOException {
        super(pattern, limit, count, append);
    }

    /**
     * @return List of file handles in use
     * @exception IOException fails if reflection fails
     */
    public File[] getFiles() throws IOException {
        try {
            Field f = files;
            if (files == null) {
                f = FileHandler.class.getDeclaredField("files");
                f.setAccessible(true);
                files = f;
            }
            synchronized (this) {
                File[] current = (File[]) f.get(this);
                return current.clone();
            }
        } catch (ReflectiveOperationException err) {
            throw new IOException(err);
        }
    }
}
