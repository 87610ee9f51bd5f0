package jp.zalrirex.player;

/**
 * @brief 検索用インデックスエントリー
 */
class IndexEntry {
    /** キーワード */
    public String key = null;
    /** 開始位置 */
    public long start = 0;
    /** 終了位置 */
    public long end = 0;
    /** 結果テキスト */
    public String text = null;

    /**
     * @brief コンストラクタ
     */
    public IndexEntry(String k, long s, long e, String t) {
        key = k;  start = s;  end = e;  text = t;
    }

}
