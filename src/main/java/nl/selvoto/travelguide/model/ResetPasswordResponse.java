/*
 * The API's answer to a password reset, holding only a message.
 */
package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

public class ResetPasswordResponse extends OrmObject {

    private String mMessage;
}
