/**
 * One square of the tic-tac-toe board. state 0 is empty, 1 and 4 are the previews shown while a
 * side chooses, 2 is a mark placed this turn, 16 a settled mark and 8 a mark of the winning line;
 * owner is the side (0 or 1) that placed it.
 */
public final class Cell
{
    public int state;
    public int owner;
    private GameState screen;

    public Cell(GameState screen)
    {
        this.screen = screen;
    }
}
