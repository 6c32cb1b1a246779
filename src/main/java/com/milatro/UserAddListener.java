/*
 * Callback for a user add request: on success it writes the user into the UserRegistry obtained
 * for the owner's client context, inserting when no record with the user's id exists and updating
 * otherwise, then passes success on to the owning task's listener; on error it runs the base
 * handling and passes the error on the same way.
 */
package com.milatro;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.UserRegistry;

public final class UserAddListener extends StatusListener {

    public final User      user;
    public final ClientUserTask owner;

    public UserAddListener(final ClientUserTask owner, final User user) {
        this.owner = owner;
        this.user  = user;
    }

    @Override
    public final void onSuccess() {
        final UserRegistry registry = UserRegistry.getInstance(owner.client.context);
        // Insert the user when it is not stored yet, otherwise update it
        if (registry.findUser(this.user.getUserId()) == null) {
            registry.insertUser(user);
        } else {
            registry.updateUser(this.user);
        }

        final StatusListener caller;
        // A null owner listener is skipped; the registry write above has already happened either
        // way.
        if ((caller = this.owner.listener) != null) {
            caller.onSuccess();
        }
    }

    @Override
    public final void onError(final MilatroError error) {
        super.onError(error);
        final StatusListener caller;
        if ((caller = this.owner.listener) != null) {
            caller.onError(error);
        }
    }
}
