/*
 * A pack's lowercase id, permission node and description, read from the packs section.
 */
package com.welnovo.apocostreambridge.templates;

public record TemplatePack(String id, String permission, String description) {
}
