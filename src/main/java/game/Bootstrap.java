/*
 * Makes the card table the active game, marks the player logged out, starts the once-a-second
 * clock after a one-second delay, and only then opens the first connection.
 */
package game;

import java.util.Timer;
import java.util.TimerTask;

import game.cards.CardTable;

/**
 * Puts the game together once, when the MIDlet starts.
 */
public final class Bootstrap
{
    public static final void start()
    {
        GameBase.activeGame = new CardTable();
        GameBase.gameState = -600;
        new Timer().schedule(new TimerTask()
        {
            public final void run()
            {
                GameBase.tick();
            }
        }, 1000L, 1000L);
        BaseCanvas.getNetwork().connect(0, null, null);
    }
}
