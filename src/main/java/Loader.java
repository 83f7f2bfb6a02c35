/**
 * Runs one loading step on its own thread: the constructor shows screen 6, registers itself as
 * GameWorld.loader, resets progress and starts. run then calls loadStep, clears the registration
 * and plays doneId's sound unless it is -1.
 */
public final class Loader extends Thread
{
    public GameWorld game;
    public int doneId;
	public int step;
    public static int progress;
    public Loader(final GameWorld game, final int step, final int doneId) {
        this.doneId = -1;
		this.step = -1;
        GameWorld.setScreen(6);
        GameWorld.loader = this;
        this.game = game;
        this.step = step;
        this.doneId = doneId;
        Loader.progress = 0;
        this.start();
    }
    public final void run() {
        synchronized(this) {
            this.game.loadStep(this.step);
            GameWorld.loader = null;
            if (this.doneId != -1) {
                GameUtil.playSound(this.doneId);
            }
        }
    }
}
