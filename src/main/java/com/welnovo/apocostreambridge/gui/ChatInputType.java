/*
 * Chooses which chat prompt text ChatInputService sends: title or subtitle.
 */
package com.welnovo.apocostreambridge.gui;

public enum ChatInputType {
    TITLE,
    SUBTITLE
}
