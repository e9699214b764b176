// Stand-in of the platform type kd.bos.logging.LogFactory, written from this module's calls.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging under the class name. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String msg) {
                logger.severe(msg);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e), e);
            }

            @Override
            public void error(String msg, Throwable e) {
                logger.log(Level.SEVERE, msg, e);
            }

            @Override
            public void error(String msg, Object... args) {
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    Throwable e = (Throwable) args[args.length - 1];
                    logger.log(Level.SEVERE, msg + " " + Arrays.toString(Arrays.copyOf(args, args.length - 1)), e);
                } else {
                    logger.severe(msg + " " + Arrays.toString(args));
                }
            }
        };
    }
}
