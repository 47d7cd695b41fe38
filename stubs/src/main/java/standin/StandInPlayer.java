// Stand-in entity implementation behind the Bukkit API interfaces.
// and handed to the server's output.
package standin;

import org.bukkit.entity.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer extends StandInLivingEntity implements Player {
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    /**
     * Only setOnline changes this, which the server's quit calls; nothing else takes a player
     * offline.
     */
    private volatile boolean online = true;
    private boolean op;
    private boolean sneaking;
    private String locale = "en_us";
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float saturation = 5F;

    public StandInPlayer(String name, UUID uniqueId, Location location) {
        super(EntityType.PLAYER, uniqueId, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        // Messages are kept for receivedMessages and passed to the server's output rather than
        // sent to a client.
        messages.add(message);
        Bukkit.getServer().output(name, message);
    }

    /** Stand-in only: every message this player was sent, as § text. */
    public List<String> receivedMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in only: sets a permission node explicitly; null unsets it. */
    public void setPermission(String node, Boolean value) {
        if (value == null) {
            permissions.remove(node.toLowerCase());
        } else {
            permissions.put(node.toLowerCase(), value);
        }
    }

    @Override
    public boolean isPermissionSet(String node) {
        return permissions.containsKey(node.toLowerCase());
    }

    /** An unset node takes its plugin.yml default; an undeclared node is granted to operators. */
    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node.toLowerCase());
        if (explicit != null) {
            return explicit;
        }
        String def = Bukkit.getServer().permissionDefault(node);
        if (def == null || def.equalsIgnoreCase("op")) {
            return op;
        }
        if (def.equalsIgnoreCase("not op")) {
            return !op;
        }
        return Boolean.parseBoolean(def);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true here, whereas Bukkit returns false during a player's first join.
        return true;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }
}
