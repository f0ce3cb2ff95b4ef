/**
 * Screen that keeps a phase byte and a back button, and can reach the base class's update step
 * through a helper.
 */
public final class GameScreen extends Screen implements GameTables {
	private byte phase;
    private MenuItem backItem;

    // Gives direct access to the base class's update, bypassing any override here.
    private void superUpdate(int value) {
        super.update(value);
    }
}
