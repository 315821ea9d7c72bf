/*
 * Receives an event id, with a separate path for an event that failed with a ProviderError.
 */
package events;

import com.belsatro.sdk.service.web.request.ProviderError;

public interface EventListener {

    void onEvent(final int eventId);

    void onError(final int eventId, ProviderError error);

}
