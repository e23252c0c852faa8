// Stand-in for a Minecraft server: its one world, a list of entities around the spawn point.
package standin;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Entity;

final class StandInWorld implements World {
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return entities.stream().filter(entity -> entity.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    List<StandInEntity> entities() {
        return entities;
    }

    void add(StandInEntity entity) {
        entities.add(entity);
    }

    void remove(StandInEntity entity) {
        entities.remove(entity);
    }
}
