/*
 * A transit route as the API returns it: id, full name, short name for display, and a type code
 * such as those in RouteTypes.
 */
package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

public class Route extends OrmObject {

    private String mId;
    private String mName;
    private String mShortName;
    private int mType;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getShortName() {
        return mShortName;
    }

    public int getType() {
        return mType;
    }
}
