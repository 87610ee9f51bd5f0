/*
 * Wraps an event code, a timestamp and an optional payload around a source object, with
 * EventObject keeping the source. The public constants are the codes, distinct values from 0 to 30
 * with 12 absent. All three fields are public and can be changed after construction.
 */
package jp.zalrirex.player;

import java.util.EventObject;

/**
 * @brief リーダーイベント
 */

public
class ReaderEvent extends EventObject {
    public static final int UNLOCK_CONTROL = 30;
    public static final int LOCK_CONTROL = 29;
    public static final int SEEK_CHAPTER = 28;
    public static final int DECODER_STARTED = 27;
    public static final int POSITION_RESET = 26;
    public static final int FRAME_POSITION = 25;
    public static final int CLOCK_OFFSET = 24;
    public static final int SEEK = 23;
    public static final int NEXT = 22;
    public static final int PREVIOUS = 21;
    public static final int ENDED = 20;
    public static final int FRAME_RATE = 19;
    public static final int MESSAGE = 18;
    public static final int TIME = 17;
    public static final int DURATION = 16;
    public static final int BYTES_LOADED = 15;
    public static final int BYTES_AVAILABLE = 14;
    public static final int CLIP_START = 13;
    public static final int END_OF_STREAM = 11;
    public static final int COMMIT_FRAME = 10;
    public static final int RESERVE_FRAME = 9;
    public static final int VIDEO_FORMAT = 8;
    public static final int EVENT_CODE_7 = 7;
    public static final int PLAY_STATE = 6;
    public static final int STATE_CHANGED = 5;
    public static final int EVENT_CODE_4 = 4;
    public static final int MUTE = 3;
    public static final int PAUSE = 2;
    public static final int TOGGLE_PAUSE = 1;
    public static final int START = 0;

    /** イベント種類を示すコード */
    public int code;
    /** イベント発生タイムスタンプ */
    public long timestamp;
    /** イベントペイロード */
    public Object payload;

    /**
     * @brief コンストラクタ
     */
    public ReaderEvent(Object source, int code) {
        // Short form for events without data: the timestamp is 0 and the payload is null.
        this(source, code, 0, null);
    }

    /**
     * @brief コンストラクタ
     */
    public ReaderEvent(Object source, int code, long when, Object payload) {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs a
        // source.
        super(source);
        this.code = code;
        this.timestamp = when;
        this.payload = payload;
    }

}
