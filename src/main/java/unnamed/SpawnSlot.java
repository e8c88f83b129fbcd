package unnamed;

/**
 * A row on which fire shows the preview dialog of the player's army (GameCanvas2.keyPressed).
 */
public class SpawnSlot extends TextBase {

    /**
     * ValueEntry sets this on rows that show a frame of an image sheet.
     */
    public boolean canSpawn;

    public SpawnSlot(byte[] label) {
        super(label);
    }
}
