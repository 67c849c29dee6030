package unnamed;

import java.util.logging.Logger;

public final class IoLogging {
    public static final Logger logger = Logger.getLogger("unnamed.io");
}
