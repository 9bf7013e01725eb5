/* Stand-in of the host platform's API: records and logs each published event. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {

    private static final Log log = LogFactory.getLog(EventServiceHelper.class);

    /** Each published event as {event, payload}. */
    public static final List<String[]> EVENTS = new ArrayList<>();

    public static void triggerEventSubscribe(String event, String payload) {
        EVENTS.add(new String[]{event, payload});
        log.info("event " + event + ": " + payload);
    }
}
