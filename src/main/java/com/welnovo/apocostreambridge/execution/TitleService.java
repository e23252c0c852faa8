/*
 * Shows a template's title and subtitle to one player with color codes translated by ColorUtil,
 * doing nothing when the title is null or disabled.
 */
package com.welnovo.apocostreambridge.execution;

import com.welnovo.apocostreambridge.templates.TitleDefinition;
import com.welnovo.apocostreambridge.util.ColorUtil;

import org.bukkit.entity.Player;

public class TitleService {

    public void show(Player player, TitleDefinition title) {
        if (title == null || !title.enabled()) {
            return;
        }

        // The timings go to Player.sendTitle unchanged, in ticks.
        player.sendTitle(
                ColorUtil.colorize(title.title()),
                ColorUtil.colorize(title.subtitle()),
                title.fadeIn(),
                title.stay(),
                title.fadeOut()
        );
    }
}
