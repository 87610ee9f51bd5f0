package jp.zalrirex.player;

import java.util.EventObject;

/**
 * @brief リーダーイベント
 */

public
class ReaderEvent extends EventObject {
    public static final int EVENT_CODE_30 = 30;
    public static final int EVENT_CODE_29 = 29;
    public static final int EVENT_CODE_28 = 28;
    public static final int EVENT_CODE_27 = 27;
    public static final int EVENT_CODE_26 = 26;
    public static final int EVENT_CODE_25 = 25;
    public static final int EVENT_CODE_24 = 24;
    public static final int EVENT_CODE_23 = 23;
    public static final int EVENT_CODE_22 = 22;
    public static final int EVENT_CODE_21 = 21;
    public static final int EVENT_CODE_20 = 20;
    public static final int EVENT_CODE_19 = 19;
    public static final int EVENT_CODE_18 = 18;
    public static final int EVENT_CODE_17 = 17;
    public static final int EVENT_CODE_16 = 16;
    public static final int EVENT_CODE_15 = 15;
    public static final int EVENT_CODE_14 = 14;
    public static final int EVENT_CODE_13 = 13;
    public static final int EVENT_CODE_11 = 11;
    public static final int EVENT_CODE_10 = 10;
    public static final int EVENT_CODE_9 = 9;
    public static final int EVENT_CODE_8 = 8;
    public static final int EVENT_CODE_7 = 7;
    public static final int EVENT_CODE_6 = 6;
    public static final int EVENT_CODE_5 = 5;
    public static final int EVENT_CODE_4 = 4;
    public static final int EVENT_CODE_3 = 3;
    public static final int EVENT_CODE_2 = 2;
    public static final int EVENT_CODE_1 = 1;
    public static final int EVENT_CODE_0 = 0;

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
        this(source, code, 0, null);
    }

    /**
     * @brief コンストラクタ
     */
    public ReaderEvent(Object source, int code, long when, Object payload) {
        super(source);
        this.code = code;
        this.timestamp = when;
        this.payload = payload;
    }

}
