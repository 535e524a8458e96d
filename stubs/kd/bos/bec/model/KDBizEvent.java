// Stand-in for the host platform's kd.bos.bec.model.KDBizEvent: a business event delivered to its subscribers.
package kd.bos.bec.model;

public class KDBizEvent {

    private final Long eventId;
    private final String source;

    public KDBizEvent(Long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }
}
