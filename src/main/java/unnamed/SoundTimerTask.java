/*
 * Runs the given Thread's run method directly on the timer thread each time the task fires; no new
 * thread is started.
 */
package unnamed;

import java.util.TimerTask;

public final class SoundTimerTask extends TimerTask {
    private Thread worker;

    public SoundTimerTask(Thread worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        this.worker.run();
    }
}
