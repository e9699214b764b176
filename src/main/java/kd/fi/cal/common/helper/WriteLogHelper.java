package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * Writes the module's log lines to the caller's logger.
 */
public class WriteLogHelper {

    public static void writeInfoLog(Log logger, String msg) {
        logger.info(msg);
    }

    public static void writeErrorLog(Log logger, String msg) {
        logger.error(msg);
    }

    public static void writeErrorLog(Log logger, String msg, Throwable e) {
        logger.error(msg, e);
    }
}
