package unnamed;

/**
 * Despite its name, the registry of the shared game data that WorldMap loads: terrain pictures,
 * scripts and entities, each found by its index.
 */
public final class AudioManager {
    public MapInfo[] pictures = new MapInfo[0];
    public Building[] buildings = new Building[0];
    public Entity[] entities = new Entity[0];

    public final MapInfo getPicture(int id) {
        return pictures[id];
    }

    public final Building getBuilding(int id) {
        return buildings[id];
    }

    /**
     * Null when no entity has that id.
     */
    public final Entity findEntity(byte id) {
        if (id >= 0 && id < entities.length) {
            return entities[id];
        }
        return null;
    }
}
