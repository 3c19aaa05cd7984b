package com.lorrotor.model.persistence;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;

/**
 * This password provider returns the password of the setting {@link #PASSWORD}, the same on every
 * call, so that the user does not have to enter a password on every startup. The data IS
 * encrypted with it. Without the setting the password is "lorrotor", the one data stored so far
 * is encrypted with.
 */
public class PasswordProvider extends org.eclipse.equinox.security.storage.provider.PasswordProvider {

    public static final String PASSWORD = "lorrotor.secure.storage.password";

    @Override
    public PBEKeySpec getPassword(IPreferencesContainer pc, int passwordType) {
        // The same password on every call, whatever the container or password type. Changing the
        // setting leaves data already stored under the old password unreadable.
        return new PBEKeySpec(System.getProperty(PASSWORD, "lorrotor").toCharArray());
    }
}
