/**
 * Screen that keeps a phase byte and a back button, and can reach the base class's action handler
 * through a helper.
 */
public final class GameScreen extends ScreenBase implements ScreenListener {
	private byte phase;
    private Button backItem;

    // Gives direct access to the base class's handler, bypassing any override here.
    private void superHandleAction(int value) {
        super.handleAction(value);
    }
}
