package com.brilavan.pay.oppo.config;

/** MMKV keys set when the login UI, the real-name UI and the anti-addiction dialogs were shown. */
public class OppoConfig {
    /**
     * The strings are the stored MMKV keys; renaming one resets its shown flag on existing
     * installs.
     */
    public static final String K_LN_H_S = "oppo_login_has_show";
    public static final String K_RN_H_S = "oppo_realname_has_show";
    public static final String K_AI_H_S = "oppo_antiaddiction_has_show";
}
