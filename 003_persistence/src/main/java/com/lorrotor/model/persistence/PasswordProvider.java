package com.lorrotor.model.persistence;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.equinox.security.storage.provider.IPreferencesContainer;

/**
 * This password provider returns a well known password that's always the same.
 * It is important to understand that this does NOT mean that the data that is
 * stored is not encrypted. The data IS encrypted. However, the password for encryption
 * is always "lorrotor" as opposed to any password that the user could enter. There is no point
 * in letting the user enter a password because they would have to enter it on every startup.
 */
public class PasswordProvider extends org.eclipse.equinox.security.storage.provider.PasswordProvider {

    @Override
    public PBEKeySpec getPassword(IPreferencesContainer pc, int passwordType) {
        // The same password on every call, whatever the container or password type. Changing this
        // string leaves data already stored under the old password unreadable.
        return new PBEKeySpec("lorrotor".toCharArray());
    }
}
