/*
 * Orders File objects by last-modified time, oldest first; other argument types cause a
 * ClassCastException.
 */
package app.messaging2;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
    @Override
    public final int compare(Object leftObject, Object rightObject) {
        File leftFile = (File) leftObject;
        File rightFile = (File) rightObject;
        long difference = leftFile.lastModified() - rightFile.lastModified();
        // The sign is reduced to -1, 0 or 1 instead of narrowing the long difference.
        return difference < 0L ? -1 : difference > 0L ? 1 : 0;
    }
}
