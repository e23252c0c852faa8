package com.welnovo.apocostreambridge.gui;

/**
 * Per-player record of the last opened menu id and its template id, which is null for the main
 * menu.
 */
public record MenuSession(String menuId, String templateId) {
}
