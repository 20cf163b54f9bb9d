/*
 * Declares hooks to restrict navigation, free it, and check whether it needs restricting.
 */
package com.bradatix.showup;

public interface RestrictedNavigationInterface {
    void restrictNavigation();
    void freeNavigation();
    void verifyIfNeedRestrictNavifation();
}
