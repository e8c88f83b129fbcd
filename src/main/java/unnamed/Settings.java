package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved settings and campaign, kept in the one record of a RecordStore.
 */
public final class Settings {

    private static final String STORE = "settings";

    /**
     * Owner per campaign territory, row by row: 0 neutral, colour + 1 owned, 5 staked.
     */
    public static byte[] tiles = new byte[256];

    public static boolean seeded;

    public static int mapSeed;

    public static int totalScore;

    public static int tier;

    public static int mostTiles;

    /** The player's colour, 0..3. */
    public static byte playerColor;

    /** The player's character, 0..3. */
    public static byte playerCharacter;

    /** Computer fleets in a quick battle, 1..3. */
    public static byte enemyCount;

    /** Weapon stock of a quick battle, 0..3. */
    public static byte weaponStock;

    public static byte volume;

    /** Sound effect level, 0..100. */
    public static byte sfxVolume;

    /** Music level, 0..100. */
    public static byte musicVolume;

    public static byte textureMode;

    public static boolean started;

    /**
     * The player's name. Filled in place, since menu rows keep this array.
     */
    public static final byte[] playerName = new byte[10];

    /**
     * Restores the saved values, or the defaults when nothing is saved.
     */
    public static void load() {
        // Every field is reset first, so a missing record yields the defaults. A record that ends
        // early keeps what was read and the defaults for the rest, because the exception is
        // swallowed.
        tiles = new byte[256];
        seeded = false;
        mapSeed = 0;
        totalScore = 0;
        tier = 0;
        mostTiles = 15;
        playerColor = 0;
        playerCharacter = 0;
        enemyCount = 1;
        weaponStock = 1;
        volume = 0;
        sfxVolume = 0;
        musicVolume = 50;
        textureMode = 0;
        started = false;
        setName(null);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0) {
                // The store holds one record. The first addRecord in a new store gets ID 1, so 1
                // is always read and overwritten.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The read order is the record format and must match save() field for field.
                in.readFully(tiles);
                seeded = in.readBoolean();
                mapSeed = in.readInt();
                totalScore = in.readInt();
                tier = in.readInt();
                mostTiles = in.readInt();
                playerColor = in.readByte();
                playerCharacter = in.readByte();
                enemyCount = in.readByte();
                weaponStock = in.readByte();
                volume = in.readByte();
                sfxVolume = in.readByte();
                musicVolume = in.readByte();
                textureMode = in.readByte();
                started = in.readBoolean();
                // Fills the existing array in place, so menu rows that hold playerName see the
                // loaded name.
                in.readFully(playerName);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same order as load(). The record is 256 + 1 + 4 * 4 + 8 + 1 + 10 = 292 bytes.
            out.write(tiles);
            out.writeBoolean(seeded);
            out.writeInt(mapSeed);
            out.writeInt(totalScore);
            out.writeInt(tier);
            out.writeInt(mostTiles);
            out.writeByte(playerColor);
            out.writeByte(playerCharacter);
            out.writeByte(enemyCount);
            out.writeByte(weaponStock);
            out.writeByte(volume);
            out.writeByte(sfxVolume);
            out.writeByte(musicVolume);
            out.writeByte(textureMode);
            out.writeBoolean(started);
            out.write(playerName);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record and later saves overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A new campaign: an empty map at tier 0, and the chosen character's name for the player.
     */
    public static void startCampaign() {
        tiles = new byte[256];
        resetTotalScore();
        tier = 0;
        mostTiles = 15;
        seeded = false;
        // The default name is the text of the chosen character, texts 152 to 155 for characters 0
        // to 3.
        setName(Game.texts[152 + playerCharacter]);
    }

    /**
     * Restarts the campaign total.
     */
    public static void resetTotalScore() {
        totalScore = 0;
    }

    static void setName(byte[] name) {
        for (int i = 0; i < playerName.length; i++) {
            // Copies at most 10 bytes and zero-fills the rest, so a short name leaves no trailing
            // bytes of the old one. Null clears the name.
            playerName[i] = name != null && i < name.length ? name[i] : 0;
        }
    }
}
