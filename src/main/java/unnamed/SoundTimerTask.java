package unnamed;

import java.util.TimerTask;

public final class SoundTimerTask extends TimerTask {
    private Thread worker;

    @Override
    public final void run() {
        this.worker.run();
    }
}
