// Stand-in for the host platform's kd.bos.servicehelper.workflow.EventServiceHelper: raises a business event. Each service
// the app subscribes to the event gets a JsonEvent whose source is the payload wrapped in a JSON list. The platform
// delivers events apart from the caller, so a subscriber's failure is logged, not thrown.
package kd.bos.servicehelper.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.host.Metadata;
import kd.bos.host.OperationEngine;
import kd.bos.host.Store;

public class EventServiceHelper {

    private static final Logger LOG = Logger.getLogger(EventServiceHelper.class.getName());

    public static void triggerEventSubscribe(String eventNumber, String payload) {
        for (String subscriber : Metadata.subscribers(eventNumber)) {
            try {
                IEventServicePlugin service = (IEventServicePlugin) OperationEngine.newInstance(subscriber);
                service.handleEvent(new JsonEvent(Store.nextId(), "[" + payload + "]"));
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "event " + eventNumber + " failed in " + subscriber, e);
            }
        }
    }
}
