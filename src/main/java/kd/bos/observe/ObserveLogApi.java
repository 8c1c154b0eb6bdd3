/*
 * Starts an observation record whose head joins app, form and bizOp as key=value pairs, timed from
 * the given start date.
 */
package kd.bos.observe;

import java.util.Date;
import java.util.Map;

public class ObserveLogApi {

    public static ObserveLogRecord startRecord(String app, String form, String bizOp, Date startTime,
                                               Map<String,String> labels) {
        return new ObserveLogRecord("app=" + app + " form=" + form + " bizOp=" + bizOp, startTime.getTime(), labels);
    }
}
