// Stand-in for the host platform's kd.bos.bec.model.JsonEvent: an event whose source is JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {

    public JsonEvent(Long eventId, String source) {
        super(eventId, source);
    }
}
