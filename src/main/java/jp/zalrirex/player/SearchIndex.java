/*
 * Stores index entries in four per-kind lists: main steps plus three link kinds. For main entries,
 * addEntry records in groupStarts the list index where each run of consecutive entries with the
 * same key begins, and position selects one such group. The step methods move position and return
 * the key of a group's first entry. The offset methods scan main entries from the current group's
 * start. Navigation needs at least one main entry. lookup answers link queries through a one-entry
 * cache per kind.
 */
package jp.zalrirex.player;

import java.util.Vector;

/**
 * @brief 検索用インデックス
 */
class SearchIndex {
    private String lastKey = null;
    private Vector groupStarts = null;
    private int position = 0;

    /**
     * Copies only link entries whose key equals the given key exactly, keeping their order. Main
     * entries are not copied, so the result has no groups and its navigation methods cannot be
     * used.
     */
    public SearchIndex filterByKey(String key) {
        SearchIndex filtered = new SearchIndex();

        // timed links
        for (int i = 0; i < entryLists[KIND_TIMED_LINK].size(); i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_TIMED_LINK].elementAt(i);
            if (ie.key.compareTo(key) == 0)
                filtered.addEntry(KIND_TIMED_LINK, ie.key, ie.start, ie.end, ie.text);
        }

        // links on a click
        for (int i = 0; i < entryLists[KIND_CLICK_LINK].size(); i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_CLICK_LINK].elementAt(i);
            if (ie.key.compareTo(key) == 0)
                filtered.addEntry(KIND_CLICK_LINK, ie.key, ie.start, ie.end, ie.text);
        }

        // links at the stop
        for (int i = 0; i < entryLists[KIND_STOP_LINK].size(); i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_STOP_LINK].elementAt(i);
            if (ie.key.compareTo(key) == 0)
                filtered.addEntry(KIND_STOP_LINK, ie.key, ie.start, ie.end, ie.text);
        }

        return filtered;
    }

    /**
     * Scans from the current group's start to the end of the main list, not just the current
     * group. The title is the trimmed text after the second "&&": for "x&&y&&Intro ", p1 is 1, up1
     * is "y&&Intro ", p2 is 1 and the title is "Intro". Returns 0 when no title matches.
     */
    public long offsetOf(String key) {
        // main
        for (int i = ((Integer)groupStarts.elementAt(position)).intValue();
             i < entryLists[KIND_MAIN].size();
             i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i);
            int p1 = ie.text.indexOf("&&");
            String up1 = ie.text.substring(p1+2);
            int p2 = up1.indexOf("&&");
            if (p2 <= 0) continue;
            String title = up1.substring(p2+2, up1.length()).trim();
            if (title.compareTo(key) == 0)
                return ie.start;
        }

        return 0;
    }

    /**
     * An index past the last group is ignored and leaves position unchanged.
     */
    public void setPosition(int index) {
        if (index < groupStarts.size()) {
            position = index;
        }
    }

    public boolean containsOffset(long offset) {
        // main
        for (int i = ((Integer)groupStarts.elementAt(position)).intValue();
             i < entryLists[KIND_MAIN].size(); i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i);
            if (ie.start <= offset && offset <=ie.end)
                return true;
        }

        return false;
    }

    /**
     * @brief 指定位置に移動
     */
    public void jumpTo(int index) {
        Integer ind;

        // An out-of-range index falls back to the first group.
        if (index < groupStarts.size()) ind = (Integer)groupStarts.elementAt(index);
        else { ind = (Integer)groupStarts.elementAt(0); index = 0; }

        this.position = index;

    }

    /**
     * @brief 前のステップへ
     */
    public String previous() {
        Integer ind;
        IndexEntry ie;

        // At the first group nothing moves and null is returned; unlike next, there is no
        // wraparound.
        if (position-1 >= 0) {
            ind = (Integer)groupStarts.elementAt(position-1);
            ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(ind.intValue());
            position--;
            return ie.key;
        }

        return null;
    }

    /**
     * @brief 次のステップへ
     */
    public String next() {
        Integer ind;
        IndexEntry ie;

        if (position+1 < groupStarts.size()) {
            ind = (Integer)groupStarts.elementAt(position+1);
            ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(ind.intValue());
            position++;
        } else {
            ind = (Integer)groupStarts.elementAt(0);
            ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(ind.intValue());
            position = 0;
        }

        return ie.key;
    }

    /**
     * @brief 現在位置のキー
     */
    public String current() {
        Integer ind;
        IndexEntry ie;

        ind = (Integer)groupStarts.elementAt(position);
        ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(ind.intValue());

        return ie.key;
    }

    /**
     * @brief 指定位置の前へ
     */
    public long previousOffset(long offset) {
        // Finds the first main entry, from the current group's start, whose range holds offset. If
        // offset is at least 1300 past that entry's start, the entry's own start is returned.
        // Otherwise the previous entry's start is returned, or -2 when that entry belongs to an
        // earlier group. For an entry starting at 5000, offset 6400 gives 5000 and offset 5500
        // gives the previous start. The very first main entry gives 0, and -1 means no entry holds
        // offset.
        Integer startEntryIndex = null;
        IndexEntry ie = null;
        for (int i = startEntryIndex = (Integer)groupStarts.elementAt(position);
             i < entryLists[KIND_MAIN].size(); i++) {
            ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i);
            if (ie.start <= offset && offset <= ie.end) {
                if (i-1 < 0) return 0;
                else if (ie.start+1300 <= offset)
                    ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i);
                else {
                    if (i-1 < startEntryIndex.intValue()) return -2;
                    ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i-1);
                }
                return ie.start;
            }
        }

        return -1;
    }


    /**
     * @brief 指定位置の次へ
     */
    public long nextOffset(long offset) {
        // Returns the start of the main entry after the one holding offset, even when that entry
        // opens the next group; returns -1 when offset is in the last entry or in none.
        for (int i = ((Integer)groupStarts.elementAt(position)).intValue();
             i < entryLists[KIND_MAIN].size(); i++) {
            IndexEntry ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i);
            if (ie.start <= offset && offset <= ie.end) {
                if (i+1 < entryLists[KIND_MAIN].size())
                    ie = (IndexEntry)entryLists[KIND_MAIN].elementAt(i+1);
                else return -1;
                return ie.start;
            }
        }

        return -1;
    }

    /**
     * @brief データが存在するかどうか
     */
    public boolean hasEntries(int kind) {
        return entryLists[kind].size() == 0 ? false : true;
    }

    /**
     * @brief 検索エントリ取得
     */
    public String lookup(int kind, long start, String key) {
        // A hit on this kind's cached entry skips the scan. For timed links a hit returns null, so
        // a timed link's text comes back only on the lookup that first finds and caches that
        // entry.
        if (cachedEntries[kind] != null
            && cachedEntries[kind].start <= start && start <= cachedEntries[kind].end
            && cachedEntries[kind].key.compareTo(key) == 0) {
            if (kind == KIND_TIMED_LINK) return null;
            if (kind == KIND_CLICK_LINK) return cachedEntries[kind].text;
            return cachedEntries[kind].text;
        }

        int s = entryLists[kind].size();
        for (int i = 0; i < s; i++) {
            IndexEntry ie = (IndexEntry)entryLists[kind].elementAt(i);
            if (ie.start <= start && start <= ie.end
                && ie.key.compareTo(key) == 0) {
                cachedIndices[kind] = i; cachedEntries[kind] = ie;
                return ie.text;
            }
        }

        return null;
    }

    /**
     * @brief インデックス追加
     */
    public void addEntry(int kind, String key, long start, long end, String text) {
        IndexEntry ie = new IndexEntry(key, start, end, text);
        entryLists[kind].addElement(ie);
        // Only a key change opens a new group, so non-adjacent entries with the same key form
        // separate groups: for main keys A, A, B, A, groupStarts becomes 0, 2, 3.
        if (kind == KIND_MAIN && (lastKey == null || lastKey.compareTo(key) != 0)) {
            Integer val = new Integer(entryLists[KIND_MAIN].size()-1);
            groupStarts.addElement(val);
            lastKey = key;
        }
    }

    /** インデックスリスト格納変数 */
    private Vector[] entryLists = null;

    /** インデックス位置キャッシュ */
    private int[] cachedIndices = null;
    /** インデックスエントリキャッシュ */
    private IndexEntry[] cachedEntries = null;

    /** インデックスの種類 */
    public static final int KIND_MAIN = 0;
    public static final int KIND_TIMED_LINK = 1;
    public static final int KIND_CLICK_LINK = 2;
    public static final int KIND_STOP_LINK = 3;
    public static final int KIND_COUNT = 4;

    /**
     * @brief コンストラクタ
     */
    public SearchIndex() {
        // Each kind gets its own list and cache slot, so kind arguments must lie between 0 and
        // KIND_COUNT - 1.
        entryLists = new Vector[KIND_COUNT];
        cachedEntries = new IndexEntry[KIND_COUNT];
        cachedIndices = new int[KIND_COUNT];
        for (int i = 0; i < KIND_COUNT; i++) {
            entryLists[i] = new Vector();
            cachedEntries[i] = null;
            cachedIndices[i] = 0;
        }
        groupStarts = new Vector();
    }
}
