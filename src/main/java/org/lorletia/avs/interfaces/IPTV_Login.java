package org.lorletia.avs.interfaces;

/**
 * Implemented by the activity that hosts PremiumIptvFragment; called when the user chooses to log in.
 */
public interface IPTV_Login {
    void login();
}
