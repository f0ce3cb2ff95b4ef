/**
 * Holds a phase byte and a ListItem for this screen, and keeps the inherited process step
 * reachable privately.
 */
public final class GameState extends Screen implements Drawable {
	// Calls the superclass implementation directly, bypassing any override here.
	private void superProcess(int value) {
		super.update(value);
	}
}
