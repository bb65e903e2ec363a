/*
 * The API's alerts answer, holding the list of alerts in force.
 */
package nl.selvoto.travelguide.model;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;

/**
 * The alerts in force.
 */
public class AlertsResponse extends OrmObject {

    private List<Alert> mAlerts;

    public List<Alert> getAlerts() {
        return mAlerts;
    }
}
