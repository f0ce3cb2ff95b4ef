/**
 * Tables shared by the engine and the screens. Both are lists of ids to skip when a list index is
 * turned into an id with Engine.countInRange. This build shows every achievement and every
 * mini-game, so both are empty.
 */
public interface GameTables
{
    /**
     * Achievement ids (0..17) that cannot be earned in this build: they are left out of the
     * achievements list and unlockAchievement ignores them.
     */
    public static final byte[] excludedIds = {};

    /**
     * Mini-game ids left out of the statistics list; list row i shows mode i plus the number of
     * skipped ids up to it.
     */
    public static final byte[] MODE_TABLE = {};
}
