package jp.zalrirex.player;

/**
 * Interface for media playback back ends.
 */
public interface MediaPlayer {

    String getSourceUrl();

    void start();

    int getWidth();

    int getHeight();

    long getDuration();

    void setMuted(boolean mute);

    void pause();

    void stop();

    boolean isPlaying();

    void release();

    void drawFrame(int width, int height, int depth);

    void writeData(byte[] head, int offset, int count);

}
