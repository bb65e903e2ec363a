package nl.selvoto.travelguide.event;

import nl.selvoto.travelguide.model.AlertsResponse;

/**
 * Posted sticky when the current alerts have been loaded.
 */
public class AlertsEvent {

    private final AlertsResponse response;

    public AlertsEvent(AlertsResponse response) {
        this.response = response;
    }

    public AlertsResponse getResponse() {
        return response;
    }
}
