/*
 * Binds the travel guide provider to this agency's config type.
 */
package nl.selvoto.data;

import nl.selvoto.travelguide.data.TravelguideProvider;

public class HermesProvider extends TravelguideProvider<HermesConfig> {

}
