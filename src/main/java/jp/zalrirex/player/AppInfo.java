/*
 * Holds the player's fixed settings as public static final constants (warning and notice texts,
 * feature switches, domain suffixes, level bounds, version numbers and strings). It has no
 * methods, so other classes read these values directly.
 */
package jp.zalrirex.player;

/**
 * アプリケーション情報を一元管理します
 */
public class AppInfo {
    // プロキシ警告
    public static final String[] proxyWarningLines = {
            "ご使用の環境は、Java1とProxyを使用している可能性があります。",
            "この環境下では、プレイヤーの幾つかの機能が正しく動作しないため",
            "動画の再生が正しく行われない可能性があります。",
            "より高品質の動画再生をお楽しみ頂くためにも最新のJava実行環境に",
            "アップグレードされることをお勧め致します。",
            "",
            "このダイアログをクリックしてください。" };
    
    // Product's name
    public static final String productName = "Mediaflow3 評価版";
    public static final String evalExpiredMessage = "評価期間が終了致しました。";
    public static final String proxyFaqPath = "/liveMail/faq.html#java1proxy";
    public static final String notificationTitle = "Mediaflowからのお知らせ";
    public static final boolean legacyMode = false;
    /**
     * Four rows of characters: the first three hold two each and the last holds one.
     */
    public static final char[][] suffixChars = { 
        {'w','v'}, {'w','v'}, {'w','v'}, {'v'} };
    /* ドメイン名 */
    public static final String[] domainSuffixes = {
            ".mediaflow.example",
            ".brightwire.example",
            ".quillpost.example"
            ,".hartfield.example", ".corvanlabs.example"
    };

    /**
     * Feature switches are compile-time constants, so a compiler can drop code guarded by a false
     * one.
     */
    public static final boolean trialEnabled = true;

    public static final boolean debugEnabled = false;

    public static final boolean verboseEnabled = false;

    public static final boolean proxyCheckEnabled = true;
    
    /**
     * The range 1 to 9 matches the levels VideoIndex scans when it picks a level itself.
     */
    public static final int minLevel = 1;
    public static final int maxLevel = 9;
    public static final int copyrightYear = 2004;
    public static final int[] versions = {
            380, 360, 300, 210
    };
     
    // Blog Url
    public static final String blogUrl = "http://blog.mediaflow.example/";
    
    // FAQ Url
    public static final String helpUrl = "http://www.mediaflow.example/help/";
    
    /**
     * Both parts are literals, so the joined string is a compile-time constant inlined into the
     * classes that read it.
     */
    public static final String version = "Mediaflow v3.8.0." + "41";
    
    // Copyright
    public static final String copyrightNotice = "Copyright 2000-2004, Mediaflow Corp. All rights reserved.";
}
