/*
 * Accepts any file whose name ends with ".message" (case-sensitive); the directory is ignored.
 */
package app.messaging2;

import java.io.File;
import java.io.FilenameFilter;

public final class MessageFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String filename) {
        return filename.endsWith(".message");
    }
}
