// Stand-in for a Minecraft server: an entity of a vanilla type at a position in the world. The
// kinds the API tells apart (villager, armor stand, tameable animals) get their own classes.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEntity implements Entity {
    private static final Set<String> TAMEABLE = Set.of("wolf", "cat", "parrot", "horse", "donkey", "llama");

    protected final StandInServer server;
    private final UUID uuid;
    private final String type;
    private final double x;
    private final double y;
    private final double z;
    private final String nbt;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    StandInEntity(StandInServer server, UUID uuid, String type, double[] position, String nbt) {
        this.server = server;
        this.uuid = uuid;
        this.type = type;
        this.x = position[0];
        this.y = position[1];
        this.z = position[2];
        this.nbt = nbt;
    }

    static StandInEntity create(StandInServer server, String type, double[] position, String nbt) {
        UUID uuid = UUID.randomUUID();
        if (type.equals("villager")) {
            return new VillagerEntity(server, uuid, type, position, nbt);
        }
        if (type.equals("armor_stand")) {
            return new ArmorStandEntity(server, uuid, type, position, nbt);
        }
        if (TAMEABLE.contains(type)) {
            return new TameableEntity(server, uuid, type, position, nbt);
        }
        return new StandInEntity(server, uuid, type, position, nbt);
    }

    public String type() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    /**
     * Every other entity inside the box of these half-sizes around this one.
     */
    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> near = new ArrayList<>();
        for (StandInEntity other : server.world().entities()) {
            // Bukkit measures from the entities' bounding boxes grown by these half-sizes, while
            // this stub compares only their positions, so a wide mob just outside the range is
            // left out here.
            if (other != this && Math.abs(other.x - x) <= dx && Math.abs(other.y - y) <= dy && Math.abs(other.z - z) <= dz) {
                near.add(other);
            }
        }
        return near;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean addScoreboardTag(String tag) {
        // Bukkit refuses a new tag once an entity has 1024, returning false, but this stub never
        // caps the set.
        return tags.add(tag);
    }

    @Override
    public Set<String> getScoreboardTags() {
        return Set.copyOf(tags);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return List.copyOf(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        // Bukkit keeps one value per owning plug-in under each key and replaces it on a second
        // set, while this stub appends every value.
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public void remove() {
        server.world().remove(this);
    }

    String describe() {
        return uuid + " " + type + " (" + x + ", " + y + ", " + z + ")"
                + (tags.isEmpty() ? "" : " etiquetas=" + tags)
                + (data.values().isEmpty() ? "" : " datos=" + data.values())
                + (nbt.isEmpty() ? "" : " " + nbt);
    }

    static final class VillagerEntity extends StandInEntity implements Villager {
        VillagerEntity(StandInServer server, UUID uuid, String type, double[] position, String nbt) {
            super(server, uuid, type, position, nbt);
        }
    }

    static final class ArmorStandEntity extends StandInEntity implements ArmorStand {
        ArmorStandEntity(StandInServer server, UUID uuid, String type, double[] position, String nbt) {
            super(server, uuid, type, position, nbt);
        }
    }

    static final class TameableEntity extends StandInEntity implements Tameable {
        private AnimalTamer owner;

        TameableEntity(StandInServer server, UUID uuid, String type, double[] position, String nbt) {
            super(server, uuid, type, position, nbt);
        }

        @Override
        public AnimalTamer getOwner() {
            return owner;
        }

        @Override
        public void setOwner(AnimalTamer owner) {
            this.owner = owner;
        }

        @Override
        String describe() {
            return super.describe() + (owner == null ? "" : " dueño=" + owner.getName());
        }
    }
}
