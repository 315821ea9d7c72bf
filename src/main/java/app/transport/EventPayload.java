package app.transport;

/**
 * Names a backend and carries its extras bytes; TransportRuntime.createEventSender builds a
 * TransportContext from both.
 */
public interface EventPayload {
    String getName();

    byte[] getExtras();

}
