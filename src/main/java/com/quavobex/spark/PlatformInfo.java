package com.quavobex.spark;

/**
 * Represents the server platform from Spark profiler data.
 */
public final class PlatformInfo {
    /**
     * Immutable snapshot. Counts the source lacked stay 0.
     */
    private final String type;
    private final String name;
    private final String version;
    private final String minecraftVersion;
    private final int playerCount;
    private final int maxPlayers;
    private final int loadedChunks;
    private final int entityCount;
    private final int tileEntityCount;
    private final int worldCount;

    private PlatformInfo(Builder builder) {
        this.type = builder.type;
        this.name = builder.name;
        this.version = builder.version;
        this.minecraftVersion = builder.minecraftVersion;
        this.playerCount = builder.playerCount;
        this.maxPlayers = builder.maxPlayers;
        this.loadedChunks = builder.loadedChunks;
        this.entityCount = builder.entityCount;
        this.tileEntityCount = builder.tileEntityCount;
        this.worldCount = builder.worldCount;
    }

    /**
     * Text lines are skipped when null, while the counts always print, as in SystemInfo.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append("Platform: ").append(name);
            if (version != null) {
                sb.append(" ").append(version);
            }
            sb.append("\n");
        }
        if (type != null) {
            sb.append("Type: ").append(type).append("\n");
        }
        if (minecraftVersion != null) {
            sb.append("Minecraft Version: ").append(minecraftVersion).append("\n");
        }
        sb.append("Players: ").append(playerCount).append(" / ").append(maxPlayers).append("\n");
        sb.append("Worlds: ").append(worldCount).append("\n");
        sb.append("Loaded Chunks: ").append(loadedChunks).append("\n");
        sb.append("Entities: ").append(entityCount).append("\n");
        sb.append("Tile Entities: ").append(tileEntityCount).append("\n");
        return sb.toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String type;
        private String name;
        private String version;
        private String minecraftVersion;
        private int playerCount;
        private int maxPlayers;
        private int loadedChunks;
        private int entityCount;
        private int tileEntityCount;
        private int worldCount;

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder minecraftVersion(String minecraftVersion) {
            this.minecraftVersion = minecraftVersion;
            return this;
        }

        public Builder playerCount(int playerCount) {
            this.playerCount = playerCount;
            return this;
        }

        public Builder maxPlayers(int maxPlayers) {
            this.maxPlayers = maxPlayers;
            return this;
        }

        public Builder loadedChunks(int loadedChunks) {
            this.loadedChunks = loadedChunks;
            return this;
        }

        public Builder entityCount(int entityCount) {
            this.entityCount = entityCount;
            return this;
        }

        public Builder tileEntityCount(int tileEntityCount) {
            this.tileEntityCount = tileEntityCount;
            return this;
        }

        public Builder worldCount(int worldCount) {
            this.worldCount = worldCount;
            return this;
        }

        public PlatformInfo build() {
            return new PlatformInfo(this);
        }
    }
}
