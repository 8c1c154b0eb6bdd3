/*
 * Holds one timed observation, and closing it, for example at the end of try-with-resources,
 * writes a single line to the kd.bos.observe logger with the head, start millis, elapsed
 * milliseconds, data count and labels.
 */
package kd.bos.observe;

import java.util.Map;
import java.util.logging.Logger;

public class ObserveLogRecord implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger("kd.bos.observe");

    private final String head;
    private final long start;
    private final Map<String,String> labels;
    /**
     * Stays 0 unless setDataCount is called before close.
     */
    private long dataCount;

    ObserveLogRecord(String head, long start, Map<String,String> labels) {
        this.head = head;
        this.start = start;
        this.labels = labels;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    @Override
    public void close() {
        // Elapsed time is taken at close, so each further close call logs another line with a
        // larger cost.
        LOG.info(head + " start=" + start + " costMs=" + (System.currentTimeMillis() - start)
                + " dataCount=" + dataCount + " labels=" + labels);
    }
}
