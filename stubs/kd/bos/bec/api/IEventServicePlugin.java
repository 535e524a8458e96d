// Stand-in for the host platform's kd.bos.bec.api.IEventServicePlugin: a service subscribed to a business event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
