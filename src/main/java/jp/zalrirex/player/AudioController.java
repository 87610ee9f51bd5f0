/*
 * Runs audio playback commands on its own worker thread, which drives the shared
 * AudioPlayer.player thread. Public methods post one command code into pendingCommand under the
 * object's monitor and notify. run waits for a code, executes it, resets the slot to CMD_NONE and
 * calls notifyAll. The slot holds only one code, so setClip and finalize call awaitCommand around
 * their posts to avoid overwriting a pending command. The playing flag is written only by the
 * worker and decides which start, stop and restart requests are accepted.
 */
package jp.zalrirex.player;

import sun.audio.AudioPlayer;

/**
 *  @brief 音声再生コントローラ
 */
public class AudioController implements Runnable {
    private Thread thread;
    private int pendingCommand;
    private boolean stopRequested;
    private boolean running;
    private boolean playing = false;
    private ThrottledInputStream clip;

    /**
     * finalize posts the exit command, then running is polled every 30 ms; after 101 polls, about
     * three seconds, the wait ends and the thread reference is dropped anyway.
     */
    public void shutdown() {
        int waitFor = 0;
        finalize();

        while (running) {
            try {
                Thread.sleep(30);
                if (++waitFor > 100) break;
            }
            catch (Exception e) {}
        }
        thread = null;
    }

    public synchronized void run() {
        running = true;
        while ( ! stopRequested) {
            // Loops because wait can wake with no command posted; wait releases the monitor so
            // posting methods can enter meanwhile.
            while (pendingCommand == CMD_NONE) {
                try {
                    wait();
                }
                catch (InterruptedException ignore) {
                }
            }

            //
            // 各種指示を処理
            //
            switch (pendingCommand) {
              case CMD_STOP:
                  playing = false;

                  try {
                      AudioPlayer.player.stop(clip);
                      clip.setPaused(true);
                  }
                  catch (Exception e) {}
                break;
              case CMD_START:

                  try {
                      clip.setPaused(false);
                      AudioPlayer.player.start(clip);
                  }
                  catch (Exception e) {}

                  playing = true;
                break;

              case CMD_EXIT:
                  stopRequested = true;

                break;

               case CMD_RESTART:
                   if (playing) {
                       try {
                           AudioPlayer.player.stop(clip);
                           clip.setPaused(true);
                           clip.setPaused(false);
                           AudioPlayer.player.start(clip);
                       }
                       catch (Exception e) {}
                   }
                   break;

              default:
                break;
            }

            //
            // 処理終了
            //
            pendingCommand = CMD_NONE;
            notifyAll();
        }
        running = false;
    }

    /**
     * Waits out any pending command, posts a stop if the clip is playing, and waits for that stop
     * too, so the old clip is stopped before it is replaced.
     */
    public synchronized void setClip(ThrottledInputStream stream) {
        awaitCommand();
        stopPlayback();
        awaitCommand();
        clip = stream;
    }

    public synchronized void restartPlayback() {
        if (clip != null && playing) {
            pendingCommand = CMD_RESTART;
            notify();
        }
    }

    public synchronized void stopPlayback() {
        if (clip != null && playing) {
            pendingCommand = CMD_STOP;
            notify();
        }
    }

    public synchronized void startPlayback() {
        if (clip != null && ! playing) {
            pendingCommand = CMD_START;
            notify();
        }
    }

    /** 指示の処理終了を待つ (中断が次の指示で上書きされないように) */
    private void awaitCommand() {
        // Returns at once when the worker is not running, since nothing would clear the slot;
        // callers hold the monitor, which wait releases.
        while (running && pendingCommand != CMD_NONE) {
            try {
                wait();
            }
            catch (InterruptedException ignore) {
            }
        }
    }

    protected synchronized void finalize() {
        awaitCommand();
        stopPlayback();
        awaitCommand();

        pendingCommand = CMD_EXIT;
        notify();

    }

    /** コマンド： 再生中断 */
    private static final int CMD_STOP = 1;
    /** コマンド： 再生再開 */
    private static final int CMD_START = 2;
    /** コマンド： 再生やり直し */
    private static final int CMD_RESTART = 4;
    /** コマンド： スレッド終了 */
    private static final int CMD_EXIT = 3;
    /** コマンド： 指示なし */
    private static final int CMD_NONE = 0;

    /**
     * @brief コンストラクタ
     */
    public AudioController() throws IllegalAccessException {
        pendingCommand = CMD_NONE;
        stopRequested = false;
        running = false;

        // join(250) on a live thread waits the full 250 ms; if the player thread is not alive
        // afterwards, construction fails.
        Thread player = AudioPlayer.player;

        // 再生スレッドが動作しているか確認
        try { player.join(250); }
        catch (InterruptedException ignore) {}

        if (player.isAlive() == false) {
            throw new IllegalAccessException();
        }

        thread = new Thread(this, "AudioManager");
        thread.start();
    }

}
