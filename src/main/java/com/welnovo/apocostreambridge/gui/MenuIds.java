/*
 * Menu identifiers stored in holders and sessions, compared with equals when clicks are
 * dispatched.
 */
package com.welnovo.apocostreambridge.gui;

public final class MenuIds {
    public static final String MAIN = "asb_main";
    public static final String DETAIL = "asb_detail";
    public static final String SETTINGS = "asb_settings";

    private MenuIds() {
    }
}
