package nl.selvoto.travelguide.event;

import nl.selvoto.travelguide.model.Account;

/**
 * Posted sticky when an account signs in (null account: signed out).
 */
public class AccountEvent {

    private final Account account;

    public AccountEvent(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
