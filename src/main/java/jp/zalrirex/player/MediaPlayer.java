package jp.zalrirex.player;

/**
 * Interface for the sound lines that play the decoded sound.
 */
public interface MediaPlayer {

    String getName();

    void drain();

    int getAvailable();

    int getBufferSize();

    long getPosition();

    void setMuted(boolean mute);

    void pause();

    void resume();

    boolean isOpen();

    void release();

    /**
     * Takes the channel count, sample rate and buffer size, in that order.
     */
    void open(int channels, int sampleRate, int bufferSize);

    void writeData(byte[] data, int offset, int count);

}
