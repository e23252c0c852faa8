package com.welnovo.apocostreambridge.templates;

/**
 * Title text plus fade-in, stay and fade-out timings, taken as-is from config or from the
 * defaults.
 */
public record TitleDefinition(
        boolean enabled,
        String title,
        String subtitle,
        int fadeIn,
        int stay,
        int fadeOut) {
}
