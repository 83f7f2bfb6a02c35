public final class spawnTimer extends Thread
{
    public GameWorld game;
    public int doneId;
	public int sceneId;
    public static int pending;
    /**
     * Starts loading at once on its own thread, showing screen 6 and registering as the loader
     * before it runs.
     */
    public spawnTimer(final GameWorld game, final int sceneId, final int doneId) {
        this.doneId = -1;
		this.sceneId = -1;
        GameWorld.setScreen(6);
        GameWorld.loader = this;
        this.game = game;
        this.sceneId = sceneId;
        this.doneId = doneId;
        spawnTimer.pending = 0;
        this.start();
    }
    public final void run() {
        synchronized(this) {
            this.game.loadStep(this.sceneId);
            // The loader is cleared before the optional sound. A doneId of -1 plays none.
            GameWorld.loader = null;
            if (this.doneId != -1) {
                GameUtil.playSound(this.doneId);
            }
        }
    }
}
