/*
 * Draws and drives a one-row media control bar: play, pause, stop, rewind, forward, mute and help
 * buttons, a seek track with a thumb and a loaded-bytes line, a clock, and an optional message row
 * above the bar. init must run first; it loads and crops the sprite sheet and sizes the panel.
 * Button positions are only laid out when a DURATION event reaches receiveEvent. Mouse presses
 * record which button is held, and releases over that same button fire ReaderEvents through the
 * inherited controller or change the player directly. receiveEvent updates the shared position,
 * duration and loading fields and repaints, and paint renders everything into one off-screen image
 * before copying it to the screen.
 */
package jp.zalrirex.player;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.EventObject;

public class MotionControl2 extends BasePanel {

    /**
     * Pixel width of "0" in the 12-point monospaced font, measured on the first paint;
     * layoutButtons multiplies it by 7 to size the clock.
     */
    private int digitWidth;

    /**
     * Set by LOCK_CONTROL and cleared by UNLOCK_CONTROL; while true, dragging and pressing on the
     * seek track are ignored.
     */
    private boolean locked = false;

    /**
     * Chooses whether the clock shows the current position in white or the total duration in dark
     * gray; clicking the clock flips it.
     */
    private boolean showTitle = true;

    /**
     * Set when a TIME event does not move the position, so the next paint call returns at once and
     * draws nothing.
     */
    private boolean skipPaint = false;

    /**
     * Stream version reduced by receiveEvent; seeking by drag or click and the skip buttons only
     * act when it equals 380.
     */
    private int streamVersion = 0;

    /**
     * True until a TIME event reaches the player's seekTarget; until then video is hidden and the
     * clock text is left unchanged.
     */
    private boolean syncing = true;

    /**
     * Cleared while the seek thumb is being pressed or dragged, so incoming TIME events cannot
     * move the thumb away from the mouse; mouseUp sets it again.
     */
    private boolean seekReady = true;

    /**
     * Identifies the button under the last mouseDown; mouseUp only acts when the release lands on
     * that same button, and then resets this to STATE_NONE.
     */
    private int pressedButton = STATE_NONE;

    /**
     * These constants identify buttons in pressedButton, but the per-button state fields also use
     * them as sprite indices: STATE_PAUSE (0) picks the normal frame, STATE_REWIND (1) the pressed
     * frame, and STATE_PLAY (2) the mute button's muted frame.
     */
    public static final int STATE_HELP = 7;

    public static final int STATE_MUTE = 6;

    public static final int STATE_SEEK = 5;

    public static final int STATE_STOP = 4;

    public static final int STATE_FORWARD = 3;

    public static final int STATE_PLAY = 2;

    public static final int STATE_REWIND = 1;

    public static final int STATE_PAUSE = 0;

    public static final int STATE_NONE = -1;

    /**
     * Both are set together on each DURATION event. When false, paint adds 2 to the sprite index
     * so the rewind or forward button is drawn from its second pair of frames.
     */
    private boolean canRewind;

    private boolean canForward;

    private boolean hasPrevious;

    private boolean hasNext;

    /**
     * Sprite indices into the matching four-frame image arrays: 0 or 1 for released or pressed,
     * plus an offset of 2 that paint or mute handling adds in some cases.
     */
    private int helpState;

    private int muteState;

    private int playState;

    private int forwardState;

    private int rewindState;

    private int stopState;

    private int pauseState;

    /**
     * Text from the last MESSAGE event; it is drawn only when the player's displayFlags are
     * non-zero.
     */
    private String message;

    /**
     * Top of the 18-pixel button row: 18 when a message row is reserved above it, otherwise 0.
     */
    private int barY;

    private int spare;

    private int volume = 5;

    /**
     * Set from FRAME_RATE events and used as the multiplier in the TIME-event threshold test.
     */
    int frameRate;

    /**
     * Current position in milliseconds; formatTime receives it divided by 1000.
     */
    private long playPosition;

    private String positionText = "00:00";

    private String durationText = "00:00";

    /**
     * Starts at 1 so the divisions in mouseDrag, mouseDown and paint have a non-zero divisor
     * before the first DURATION event.
     */
    private long duration = 1L;

    /**
     * Together with mediaLength, this sets how far the cyan loaded line reaches along the seek
     * track; paint skips that ratio while mediaLength is 0.
     */
    private long loadedAmount;

    private long mediaLength = 0L;

    /**
     * Indexed as 0 help, 1 play, 2 mute, 3 pause, 4 stop, 5 rewind, 6 forward, 7 clock, 8 left
     * track cap, 9 seek track, 10 right track cap. A null entry means that control was not laid
     * out and is neither drawn nor hit-tested.
     */
    Rectangle[] buttonBounds;

    Rectangle[] spareBounds;

    /**
     * Each array holds frames cropped from the sprite sheet in init; the four-frame arrays hold
     * released and pressed frames, then a second released/pressed pair.
     */
    Image[] markerImages;

    Image[] helpImages;

    Image[] thumbImage;

    Image[] barImages;

    Image[] muteImages;

    Image[] stopImages;

    Image[] forwardImages;

    Image[] playImages;

    Image[] rewindImages;

    Image[] pauseImages;

    public void setActive(boolean b) {
    }

    /**
     * Only a drag that stays inside the seek track, after a press on that track, moves the thumb.
     * The position is set locally without firing an event; the seek itself is sent on mouseUp.
     */
    public boolean mouseDrag(Event evt, int x, int y) {

        if (applet.videoPlayer.isBuffering())
            return false;

        if (!VideoApplet.enabled || locked)
            return false;

        if ((buttonBounds[9] != null) && (buttonBounds[9].contains(x, y)) && pressedButton == STATE_SEEK) {
            if (streamVersion == 380) {
                seekReady = false;
                // Maps x linearly onto the duration. With track x 100, width 200, duration 60000
                // and x 150, the result is 50 * 60000 / 200 = 15000 ms.
                playPosition = ((x - buttonBounds[9].x) * duration) / buttonBounds[9].width;
                repaint();
            }

        }

        return super.mouseDrag(evt, x, y);

    }

    /**
     * Shows a hand cursor over any laid-out button, or over the seek track when seeking is
     * possible, and the default cursor elsewhere.
     */
    public boolean mouseMove(Event evt, int x, int y) {

        if (applet.videoPlayer.isBuffering())
            return false;

        boolean hit = ((buttonBounds[0] != null) && buttonBounds[0].contains(x, y))
                || ((buttonBounds[1] != null) && buttonBounds[1].contains(x, y))
                || ((buttonBounds[2] != null) && buttonBounds[2].contains(x, y))
                || ((buttonBounds[3] != null) && buttonBounds[3].contains(x, y))
                || ((buttonBounds[4] != null) && buttonBounds[4].contains(x, y))
                || ((buttonBounds[5] != null) && buttonBounds[5].contains(x, y))
                || ((buttonBounds[6] != null) && buttonBounds[6].contains(x, y))
                || ((buttonBounds[7] != null) && buttonBounds[7].contains(x, y)) ||
                (((buttonBounds[9] != null) && buttonBounds[9].contains(x, y)) && streamVersion == 380);

        try {
            // The cursor is changed unless the OS name contains "mac" and the Java vendor contains
            // "netscape". A runtime without setCursor throws NoSuchMethodError, which is swallowed
            // so the event still reaches super.
            if ((applet.videoPlayer.osName.toLowerCase().indexOf("mac") == -1)
                    || applet.videoPlayer.javaVendor.toLowerCase().indexOf("netscape") == -1)
                if (hit)
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                else
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } catch (NoSuchMethodError e) {
        }
        return super.mouseMove(evt, x, y);

    }

    /**
     * Fires the action of the button that was pressed, but only if the release is still inside
     * that button's bounds. In every case except the locked seek branch and buffering, it then
     * returns all button frames to released and repaints.
     */
    public boolean mouseUp(Event evt, int x, int y) {

        if (applet.videoPlayer.isBuffering())
            return false;

        // This button fires a PREVIOUS event that carries the current position.
        if ((buttonBounds[3] != null) && (pressedButton == STATE_PAUSE) && buttonBounds[3].contains(x, y)) {

            // PAUSE

            ReaderEvent readerEvent = new ReaderEvent(this, ReaderEvent.PREVIOUS);
            readerEvent.timestamp = playPosition;
            controller.fireEvent(readerEvent);
            pauseState = STATE_PAUSE;

        } else if ((pressedButton == STATE_PLAY) && buttonBounds[1].contains(x, y)) {

            // PLAY

            if (applet.getStatus() == 1) {

                // Status 1 and statuses 2 or 3 both toggle pause, and status 0 starts playback;
                // the playState set here is overwritten by the reset below.
                controller.fireEvent(new ReaderEvent(this, ReaderEvent.TOGGLE_PAUSE));
                playState = STATE_PLAY;

            } else if ((applet.getStatus() == 2) || (applet.getStatus() == 3)) {

                controller.fireEvent(new ReaderEvent(this, ReaderEvent.TOGGLE_PAUSE));
                playState = STATE_PAUSE;

            } else if (applet.getStatus() == 0) {

                controller.fireEvent(new ReaderEvent(this, ReaderEvent.START));
                playState = STATE_PLAY;
            }

        } else if ((buttonBounds[4] != null) && (pressedButton == STATE_STOP) && buttonBounds[4].contains(x, y)) {

            // STOP
            ReaderEvent readerEvent = new ReaderEvent(this, ReaderEvent.NEXT);
            // This button fires a NEXT event that carries the current position.
            readerEvent.timestamp = playPosition;
            controller.fireEvent(readerEvent);
            stopState = STATE_PAUSE;

        } else if ((pressedButton == STATE_MUTE) && buttonBounds[2].contains(x, y)) {

            // MUTE
            if (applet.videoPlayer.isMuted()) {
                // Mute is toggled on the player directly instead of through the controller.
                applet.videoPlayer.setMuted(false);
                muteState = STATE_PAUSE;
            } else {
                applet.videoPlayer.setMuted(true);
                muteState = STATE_PLAY;
            }

        } else if ((pressedButton == STATE_HELP) && ((buttonBounds[0] != null) && buttonBounds[0].contains(x, y))) {

            // HELP
            helpState = STATE_PAUSE;

            // Opens the player's help URL in its link target through the applet's tracker.
            applet.tracker.openTrackingLink(applet.videoPlayer.helpUrl, applet.videoPlayer.linkTarget,
                    2);

        } else if ((pressedButton == STATE_SEEK) && buttonBounds[9].contains(x, y)) {

            // SEEK
            if (locked || !VideoApplet.enabled)
                return false;

            if (streamVersion == 380) {
                // The seek is sent as a percentage of the track width. With track x 100, width 200
                // and x 150, that is 50 * 100 / 200 = 25, which percentToOffset turns into the
                // event timestamp.
                int seekPercent = ((x - buttonBounds[9].x) * 100) / buttonBounds[9].width;
                ReaderEvent readerEvent = new ReaderEvent(this, ReaderEvent.SEEK);
                readerEvent.timestamp = applet.videoPlayer.percentToOffset(seekPercent);
                controller.fireEvent(readerEvent);
            }

        } else if ((buttonBounds[7] != null) && buttonBounds[7].contains(x, y)) {

            // This branch does not check pressedButton, so any release over the clock toggles it,
            // even after a press elsewhere.
            showTitle = !showTitle;

        } else if ((pressedButton == STATE_REWIND) && buttonBounds[5].contains(x, y)) {

            // BACKWARD
            ReaderEvent readerEvent = new ReaderEvent(this, ReaderEvent.SEEK);
            // Steps back by skipInterval and clamps at zero. For example, position 3000 with
            // interval 5000 gives 0 rather than -2000.
            long newPosition = (playPosition - applet.videoPlayer.skipInterval < 0L) ? 0L : playPosition
                    - applet.videoPlayer.skipInterval;
            readerEvent.timestamp = applet.videoPlayer.resolveTimestamp(newPosition);
            controller.fireEvent(readerEvent);

        } else if ((pressedButton == STATE_FORWARD) && buttonBounds[6].contains(x, y)) {

            // FORWARD
            if (playPosition + applet.videoPlayer.skipInterval < applet.videoPlayer.durationMs) {
                // Reached only when the jump lands strictly before durationMs; otherwise the click
                // does nothing.
                ReaderEvent readerEvent = new ReaderEvent(this, ReaderEvent.SEEK);
                long newPosition = playPosition + applet.videoPlayer.skipInterval;
                readerEvent.timestamp = applet.videoPlayer.resolveTimestamp(newPosition);
                controller.fireEvent(readerEvent);
            }
        }
        // Every release re-enables TIME updates and clears pressed frames, whatever branch ran.
        seekReady = true;
        pauseState = STATE_PAUSE;
        rewindState = STATE_PAUSE;
        playState = STATE_PAUSE;
        stopState = STATE_PAUSE;
        forwardState = STATE_PAUSE;
        // The mute frame is taken from the player's actual mute state: 2 when muted, 0 when not.
        muteState = applet.videoPlayer.isMuted() ? STATE_PLAY : STATE_PAUSE;
        helpState = STATE_PAUSE;
        repaint();
        pressedButton = STATE_NONE;

        return true;

    }

    /**
     * Hit tests run in a fixed order and the first match wins. Each match records the button and
     * switches its sprite to the pressed frame, then the panel repaints.
     */
    public boolean mouseDown(Event evt, int x, int y) {

        if (applet.videoPlayer.isBuffering())
            return false;

        if ((buttonBounds[3] != null) && buttonBounds[3].contains(x, y)) {

            pressedButton = STATE_PAUSE;
            // STATE_REWIND is used here only as the value 1, the pressed-frame index.
            pauseState = STATE_REWIND;

        } else if ((buttonBounds[1] != null) && buttonBounds[1].contains(x, y)) {

            pressedButton = STATE_PLAY;
            // Incrementing moves 0 to 1 or 2 to 3, keeping the pressed frame in the same pair.
            playState++;

        } else if ((buttonBounds[4] != null) && buttonBounds[4].contains(x, y)) {

            pressedButton = STATE_STOP;
            stopState = STATE_REWIND;

        } else if (buttonBounds[2].contains(x, y)) {

            // Mute bounds are tested without a null check, so this relies on layoutButtons having
            // run on a DURATION event. Incrementing turns 0 into 1 or 2 into 3.
            pressedButton = STATE_MUTE;
            muteState++;

        } else if ((buttonBounds[0] != null) && buttonBounds[0].contains(x, y)) {

            helpState = STATE_REWIND;
            pressedButton = STATE_HELP;

        } else if ((buttonBounds[9] != null) && buttonBounds[9].contains(x, y)) {

            // When locked or disabled, returning here leaves pressedButton unchanged and shows no
            // press.
            if (locked || !VideoApplet.enabled)
                return false;
            pressedButton = STATE_SEEK;
            if (streamVersion == 380) {
                seekReady = false;
                // Same x-to-time mapping as mouseDrag, so the thumb jumps to the press point at
                // once.
                playPosition = ((x - buttonBounds[9].x) * duration) / buttonBounds[9].width;
            }

        }

        else if ((buttonBounds[5] != null) && buttonBounds[5].contains(x, y)) {
            pressedButton = STATE_REWIND;
            rewindState = STATE_REWIND;
        } else if ((buttonBounds[6] != null) && buttonBounds[6].contains(x, y)) {
            pressedButton = STATE_FORWARD;
            forwardState = STATE_REWIND;
        }
        repaint();

        return true;

    }

    /**
     * Draws the whole bar into the cached off-screen image, then copies it to g in one call.
     */
    public void paint(Graphics g) {
        // Consumes the flag set by an unchanged TIME event, so only one paint is dropped.
        if (skipPaint) {
            skipPaint = false;
            return;
        }

        int w = size().width;
        int h = size().height;

        if ((w == 0) || (h == 0))
            return;

        // The buffer is created once at the first non-empty size. Each sprite is drawn at 1x1
        // outside the visible area so the frames start loading before their first real use.
        if (image == null) {
            image = createImage(w, h);
            graphics = image.getGraphics();
            // draw every sprite once off-screen so it is loaded before first use
            for (int i = 0; i < 4; i++)
                graphics.drawImage(pauseImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(rewindImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(playImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(forwardImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(stopImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(muteImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 4; i++)
                graphics.drawImage(barImages[i], -1, -1, 1, 1, null);
            graphics.drawImage(thumbImage[0], -1, -1, 1, 1, null);
            for (int i = 0; i < 2; i++)
                graphics.drawImage(helpImages[i], -1, -1, 1, 1, null);
            for (int i = 0; i < 2; i++)
                graphics.drawImage(markerImages[i], -1, -1, 1, 1, null);
            // The font set here stays on the buffer's Graphics, so the clock and message text also
            // use it.
            graphics.setFont(new Font("monospaced", Font.PLAIN, 12));
            String s = "0";
            FontMetrics metrics = graphics.getFontMetrics();
            digitWidth = metrics.stringWidth(s);

        }

        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, w, h);

        // Without a seek track, the background strip is stretched across the full width instead.
        if (buttonBounds[8] == null)
            graphics.drawImage(barImages[0], 0, barY, w, 18, null);
        else {
            graphics.setColor(Color.black);

            graphics.drawImage(barImages[0], 0, barY, buttonBounds[9].x, 18, null);
            graphics.fillRect(buttonBounds[9].x, barY, buttonBounds[9].width, 18);

            // The thumb is placed proportionally. With track x 110, width 166, position 15000 and
            // duration 60000, thumbPos is 110 + 0.25 * 166 = 151.
            int thumbPos = buttonBounds[9].x + (int) (((float) playPosition / duration) * (float) buttonBounds[9].width);

            int loadedPos = 0;
            if (mediaLength > 0) {
                loadedPos = (int) (((float) loadedAmount / mediaLength) * (float) buttonBounds[9].width);
            }
            // The loaded line always reaches at least 9 pixels past the thumb centre, which is the
            // thumb's half-width.
            if (buttonBounds[9].x + loadedPos < thumbPos + 9) {
                loadedPos = (thumbPos + 9) - buttonBounds[9].x;
            }

            graphics.setColor(Color.blue);
            graphics.fillRect(buttonBounds[9].x, barY + 8, thumbPos - buttonBounds[9].x, 2);

            graphics.setColor(Color.cyan);
            // The cyan segment runs from the thumb to the loaded end; the blue segment before it
            // covers the played part.
            graphics.fillRect(thumbPos, barY + 8, loadedPos - (thumbPos - buttonBounds[9].x), 2);

            // The caps and the stretched track sprite are drawn after the fills, over them.
            graphics.drawImage(barImages[1], buttonBounds[8].x, barY, buttonBounds[8].width, 18, null);
            graphics.drawImage(barImages[2], buttonBounds[9].x, barY, buttonBounds[9].width, 18, null);
            graphics.drawImage(barImages[3], buttonBounds[10].x, barY, buttonBounds[10].width, 18, null);
            graphics.drawImage(barImages[0], buttonBounds[10].x + buttonBounds[10].width, barY, w - buttonBounds[10].x, 18, null);

            // The 18-pixel thumb is centred on thumbPos.
            graphics.drawImage(thumbImage[0], thumbPos - 9, barY, null);
        }
        if (buttonBounds[7] != null) {
            graphics.setColor(showTitle ? Color.white : Color.darkGray);
            // The text sits 3 pixels into the clock box, with its baseline 14 pixels below the
            // bar's top.
            graphics.drawString(showTitle ? positionText : durationText, buttonBounds[7].x + 3, barY + 14);
        }

        if (buttonBounds[0] != null) {
            graphics.drawImage(helpImages[helpState], buttonBounds[0].x, barY, buttonBounds[0].width, 18, null);
        }

        // Mute bounds exist only after layoutButtons, so before that only the background and help
        // button are copied out.
        if (buttonBounds[2] == null) {
            g.drawImage(image, 0, 0, null);
            return;
        }

        graphics.drawImage(muteImages[muteState], buttonBounds[2].x, barY, buttonBounds[2].width, 18, null);

        if (buttonBounds[3] != null) {
            graphics.drawImage(pauseImages[pauseState], buttonBounds[3].x, barY, buttonBounds[3].width,
                    buttonBounds[3].height, null);

            int state = stopState;
            // Stop is drawn from its second frame pair when there is no next item.
            if (!hasNext)
                state += 2;

            graphics.drawImage(stopImages[state], buttonBounds[4].x, barY, buttonBounds[4].width, buttonBounds[4].height,
                    null);
        }
        if (buttonBounds[5] != null) {
            // Rewind and forward use their second frame pair when canRewind or canForward is
            // false.
            graphics.drawImage(rewindImages[rewindState + (canRewind ? 0 : 2)], buttonBounds[5].x, barY,
                    buttonBounds[5].width, buttonBounds[5].height, null);
            graphics.drawImage(forwardImages[forwardState + (canForward ? 0 : 2)], buttonBounds[6].x, barY,
                    buttonBounds[6].width, buttonBounds[6].height, null);
        }
        // When the applet status is 1, the play button uses its second frame pair.
        graphics.drawImage(playImages[playState + ((applet.getStatus() == 1) ? 2 : 0)],
                buttonBounds[1].x, barY, buttonBounds[1].width, buttonBounds[1].height, null);

        if (((applet.videoPlayer.displayFlags != 0) && (message != null))) {

            graphics.setColor(Color.white);
            FontMetrics fm = graphics.getFontMetrics();
            // Centred by default. Flag bit 1 pins the text 3 pixels from the left edge, and bit 4
            // pins it 3 pixels from the right edge; bit 1 wins if both are set.
            int offset = (w - fm.stringWidth(message)) / 2;
            if ((applet.videoPlayer.displayFlags & 1) != 0)
                offset = 3;
            else if ((applet.videoPlayer.displayFlags & 4) != 0)
                offset = w - fm.stringWidth(message) - 3;
            // Baseline 14 puts the text in the top row, which init reserves whenever displayFlags
            // is non-zero.
            graphics.drawString(message, offset, 14);
        }

        g.drawImage(image, 0, 0, null);

    }

    /**
     * Turns whole seconds into h:mm:ss, padding minutes and seconds but not hours. For example,
     * 3725 gives 1, then 125 gives m = 2 and n = 5, so the result is "1:02:05".
     */
    private String formatTime(int t) {

        String s = t / 3600 + ":";
        t = t % 3600;
        int m = t / 60;
        int n = t - 60 * m;
        s += ((m < 10) ? "0" : "") + m + ":" + ((n < 10) ? "0" : "") + n;
        return s;

    }

    /**
     * Events that are not ReaderEvents are ignored. Every ReaderEvent updates state according to
     * its code and ends in a repaint.
     */
    public void receiveEvent(EventObject evt) {

        if (!(evt instanceof ReaderEvent))
            return;

        ReaderEvent readerEvent = (ReaderEvent) evt;

        // For these two codes the timestamp field carries byte counts, not a time.
        if (readerEvent.code == ReaderEvent.BYTES_AVAILABLE) {

            // AVAIL
            mediaLength = readerEvent.timestamp;

        } else if (readerEvent.code == ReaderEvent.BYTES_LOADED) {

            // LOADED
            loadedAmount = readerEvent.timestamp;

        } else {

            if (readerEvent.code == ReaderEvent.DURATION) {

                // DURATION
                playPosition = 0L;
                // A new duration means a new clip, so the position and clock restart at zero and
                // the buttons are laid out again.
                positionText = formatTime((int) (playPosition / 1000));
                duration = readerEvent.timestamp;
                durationText = formatTime((int) (duration / 1000));
                layoutButtons();
                hasNext = applet.videoPlayer.playlist.hasNext();
                // For a playlist that is not random and has a clip list, the clip list decides
                // hasNext instead of the playlist.
                if (!applet.videoPlayer.playlist.isRandom() && (applet.clipList != null))
                    hasNext = applet.clipList.containsOffset(playPosition);
                hasPrevious = applet.videoPlayer.playlist.hasPrevious();

                streamVersion = applet.videoPlayer.streamInfo.getVersion();
                // Versions of 10000 or more are scaled down. For example, 3800000 becomes 380,
                // while 380 stays as it is.
                streamVersion = streamVersion < 10000 ? streamVersion : streamVersion / 10000;

                // Rewind and forward are drawn as enabled only for version 380 streams while the
                // applet is enabled.
                if ((streamVersion == 380) && VideoApplet.enabled) {

                    canRewind = true;
                    canForward = true;

                } else {

                    canRewind = false;
                    canForward = false;
                }

                muteState = applet.videoPlayer.isMuted() ? STATE_PLAY : STATE_PAUSE;

            } else if (readerEvent.code == ReaderEvent.TIME) {

                // TIME
                if (((readerEvent.timestamp - playPosition) * frameRate > 500) && seekReady) {
                    // Accepted only if (timestamp - playPosition) * frameRate exceeds 500 and no
                    // seek press is active. At frameRate 25, a step of 40 gives 1000 and is taken,
                    // while a step of 20 gives exactly 500 and is not. A positive frameRate also
                    // means earlier timestamps are never taken.
                    playPosition = readerEvent.timestamp;

                    // While the position is still behind the player's seekTarget, video stays
                    // hidden. The first TIME event at or past the target ends syncing and
                    // refreshes the clock.
                    if (syncing) {
                        boolean muted = applet.videoPlayer.isMuted();
                        if (applet.videoPlayer.seekTarget > playPosition) {
                            applet.showVideo = false;
                            applet.videoPlayer.setMuted(true);
                        } else {
                            syncing = false;
                            applet.showVideo = true;
                            applet.videoPlayer.setMuted(false);
                            positionText = formatTime((int) (playPosition / 1000));
                        }
                        // The mute state read before the branch is written back, so the player
                        // ends with the same mute setting it had before.
                        applet.videoPlayer.setMuted(muted);
                    } else {

                        positionText = formatTime((int) (playPosition / 1000));
                    }
                } else {
                    // A rejected TIME event also suppresses the next paint, though repaint is
                    // still requested below.
                    skipPaint = true;
                }

                // Runs on every TIME event, so hasNext follows the clip list as playback moves.
                if (!applet.videoPlayer.playlist.isRandom() && (applet.clipList != null))
                    hasNext = applet.clipList.containsOffset(playPosition);

            } else if (readerEvent.code == ReaderEvent.FRAME_RATE) {

                // SPEED
                frameRate = (int) readerEvent.timestamp;

            } else if (readerEvent.code == ReaderEvent.ENDED) {

                // ENDED
                playPosition = duration;
                // ENDED snaps the thumb and clock to the full duration.
                positionText = formatTime((int) (playPosition / 1000));

            } else if (readerEvent.code == ReaderEvent.MESSAGE) {

                // MESSAGE
                if (readerEvent.payload != null)
                    message = readerEvent.payload.toString();

            } else if (readerEvent.code == ReaderEvent.POSITION_RESET) {

                // Only the thumb position is reset here; the clock text keeps its last value until
                // the next accepted TIME event.
                playPosition = 0L;

            } else if (readerEvent.code != ReaderEvent.STATE_CHANGED) {

                // STATE_CHANGED reaches only the repaint. These two codes toggle the lock that
                // blocks seeking.
                if (readerEvent.code == ReaderEvent.LOCK_CONTROL) {

                    // LOCK_CONTROL
                    locked = true;

                } else if (readerEvent.code == ReaderEvent.UNLOCK_CONTROL) {

                    // UNLOCK_CONTROL
                    locked = false;
                }

            }

        }

        // Runs for every ReaderEvent, including the byte-count updates.
        repaint();

    }

    /**
     * Places play at the left and mute at the right, then fits as many other controls as the gap
     * allows. For example, with panel width 400, offset 0, a 36-wide help button and digitWidth 7:
     * mute is at 343, the gap is 320, four buttons sit at 23 to 77 leaving 248, the clock takes 55
     * at 288 leaving 193, and the seek track spans 110 to 276 with width 166.
     */
    private void layoutButtons() {

        buttonBounds[1] = new Rectangle(5, barY, 18, 18);

        // Mute sits left of the help button, or near the right edge when there is no help button.
        buttonBounds[2] = new Rectangle((applet.videoPlayer.width - offset) - (((buttonBounds[0] == null) ? 0
                : buttonBounds[0].width) + 21), barY, 18, 18);

        int freeSpace = buttonBounds[2].x - buttonBounds[1].x - buttonBounds[1].width;

        // A gap of 200 or more fits pause, rewind, forward and stop; 36 to 199 fits only pause and
        // stop; anything smaller fits neither.
        if (freeSpace >= 200) {

            buttonBounds[3] = new Rectangle(buttonBounds[1].x + 18, barY, 18, 18);
            buttonBounds[5] = new Rectangle(buttonBounds[3].x + 18, barY, 18, 18);
            buttonBounds[6] = new Rectangle(buttonBounds[5].x + 18, barY, 18, 18);
            buttonBounds[4] = new Rectangle(buttonBounds[6].x + 18, barY, 18, 18);
            freeSpace -= 72;

        } else if (freeSpace >= 36) {

            buttonBounds[3] = new Rectangle(buttonBounds[1].x + 18, barY, 18, 18);
            buttonBounds[4] = new Rectangle(buttonBounds[3].x + 18, barY, 18, 18);
            freeSpace -= 36;

        }

        int clockLength = 7;

        // The clock is 7 digits wide plus 6 pixels of padding, and is placed directly left of
        // mute.
        if (freeSpace > clockLength * digitWidth + 6) {

            buttonBounds[7] = new Rectangle(buttonBounds[2].x - (((clockLength * digitWidth) + 6)), barY,
                    ((clockLength * digitWidth) + 6), 18);
            freeSpace -= buttonBounds[7].width;

        }

        // The seek track needs more than 80 pixels to remain. Its left cap starts 30 pixels after
        // the stop button, and its right cap sits 12 pixels before the clock or mute.
        if (freeSpace > 80) {

            buttonBounds[8] = new Rectangle(buttonBounds[4].x + 30, barY, 3, 18);

            buttonBounds[10] = new Rectangle(((buttonBounds[7] == null) ? buttonBounds[2].x
                    : buttonBounds[7].x) - 12, barY, 3, 18);

            // The track fills exactly the space between the two caps.
            buttonBounds[9] = new Rectangle(buttonBounds[8].x + buttonBounds[8].width, barY, buttonBounds[10].x
                    - buttonBounds[8].x - buttonBounds[8].width, 18);

        }

    }

    /**
     * Must run before any paint or mouse event. It loads the sprites, crops them into frame
     * arrays, sizes the panel and sets the help bounds; the other bounds wait for layoutButtons.
     */
    public void init(VideoApplet vapplet, EventBroadcaster evtBroadcaster) {

        applet = vapplet; // super object
        controller = evtBroadcaster; // super object

        Image[] sprites = new Image[2];

        try {

            // The main sprite sheet is loaded from the applet's code base. An optional second
            // sheet for the help button comes from the player's data location.
            sprites[0] = applet.getImage(new URL(applet.getCodeBase().toString() + "jp/zalrirex/img/ctrl.gif"));

            MediaTracker tracker = new MediaTracker(this);

            tracker.addImage(sprites[0], 0);
            if (applet.videoPlayer.controlBarMode != null) {
                sprites[1] = applet.getImage(new URL(applet.videoPlayer.baseUrl + applet.videoPlayer.dataRoot
                        + applet.videoPlayer.controlBarMode));

                tracker.addImage(sprites[1], 1);
            }
            // Blocks until the images finish loading. Any exception is swallowed, leaving the
            // sprite entries as they are.
            tracker.waitForAll();

        } catch (Exception e) {
        }

        pauseImages = new Image[4];
        rewindImages = new Image[4];
        playImages = new Image[4];
        forwardImages = new Image[4];
        stopImages = new Image[4];
        muteImages = new Image[4];
        barImages = new Image[4];
        thumbImage = new Image[1];
        helpImages = new Image[2];
        markerImages = new Image[2];

        // The sheet is one row of 18-pixel cells: four frames each for play, pause, rewind,
        // forward, stop and mute, then the thumb at 432, four bar pieces from 450, two 36-wide
        // help frames from 468, and two markers from 540.
        for (int i = 0; i < 4; i++) {
            playImages[i] = cropImage(sprites[0], i * 18, 0, 18, 18);
        }

        for (int i = 0; i < 4; i++) {
            pauseImages[i] = cropImage(sprites[0], 72 + (i * 18), 0, 18, 18);
        }

        for (int i = 0; i < 4; i++) {
            rewindImages[i] = cropImage(sprites[0], 144 + (i * 18), 0, 18, 18);
        }

        for (int i = 0; i < 4; i++) {
            forwardImages[i] = cropImage(sprites[0], 216 + (i * 18), 0, 18, 18);
        }

        for (int i = 0; i < 4; i++) {
            stopImages[i] = cropImage(sprites[0], 288 + (i * 18), 0, 18, 18);
        }

        for (int i = 0; i < 4; i++) {
            muteImages[i] = cropImage(sprites[0], 360 + (i * 18), 0, 18, 18);
        }

        thumbImage[0] = cropImage(sprites[0], 432, 0, 18, 18);

        barImages[0] = cropImage(sprites[0], 450, 0, 3, 18);
        barImages[1] = cropImage(sprites[0], 453, 0, 3, 18);
        barImages[2] = cropImage(sprites[0], 456, 0, 9, 18);
        barImages[3] = cropImage(sprites[0], 465, 0, 3, 18);

        // With a control bar mode set, the help frames come from the second sheet instead of the
        // main one.
        if (applet.videoPlayer.controlBarMode == null) {
            helpImages[0] = cropImage(sprites[0], 468, 0, 36, 18);
            helpImages[1] = cropImage(sprites[0], 504, 0, 36, 18);
        } else {
            helpImages[0] = cropImage(sprites[1], 0, 0, 36, 18);
            helpImages[1] = cropImage(sprites[1], 36, 0, 36, 18);
        }

        markerImages[0] = cropImage(sprites[0], 540, 0, 18, 18);
        markerImages[1] = cropImage(sprites[0], 558, 0, 18, 18);

        // Any non-zero displayFlags doubles the height to 36 so a message row fits above the
        // buttons.
        if (applet.videoPlayer.displayFlags != 0) {
            reshape(0, 0, (applet.videoPlayer.width - offset), 18 * 2);
            barY = 18;
        } else {
            reshape(0, 0, (applet.videoPlayer.width - offset), 18);
            barY = 0;
        }
        setRect(0, 0, size().width, size().height);

        // Bounds of Control Bar's Buttons
        buttonBounds = new Rectangle[11];
        // Entries 9 and 10 are also null, since that is the default for a new array.
        for (int i = 0; i < 9; i++)
            buttonBounds[i] = null;

        // The 36-wide help button sits 3 pixels in from the panel's right edge.
        if (applet.videoPlayer.controlBarVisible)
            buttonBounds[0] = new Rectangle((applet.videoPlayer.width - offset) - (18 + 18 + 3), barY, 18 + 18, 18);

        setLayout(null);

    }

}
