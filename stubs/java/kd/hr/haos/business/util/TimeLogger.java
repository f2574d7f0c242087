/*
 * Stand-in for the haos timing logger: logs the time each checked step took since the last one.
 */
package kd.hr.haos.business.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TimeLogger {

    private static final Log LOG = LogFactory.getLog(TimeLogger.class);

    private long last;

    private TimeLogger() {
    }

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        last = System.currentTimeMillis();
    }

    public void check(String step) {
        long now = System.currentTimeMillis();
        LOG.info("{0}: {1} ms", step, now - last);
        last = now;
    }
}
