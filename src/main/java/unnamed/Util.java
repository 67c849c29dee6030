/*
 * Shared helpers: a UTF-8 charset constant, and a close that swallows checked exceptions but lets
 * unchecked ones propagate.
 */
package unnamed;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Util {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Closes closeable, ignoring any checked exception; does nothing for null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }
}
