/*
 * Tracks one placed Sprite: a position plus the current animation, frame and tick within it.
 * setSheet and setAnimation restart playback at frame 0, nextFrame advances it once per call, and
 * paint and computeBounds draw or measure from the same state.
 */
import javax.microedition.lcdui.Graphics;

final class SpritePlayer
{
    int x;

    int y;

    public Sprite sheet;

    int animIndex;

    int frameIndex;

    int frameTick;

    int[] bounds = new int[4];


    SpritePlayer() {}


    SpritePlayer(Sprite sprite, int x, int y) {
        this.x = x;
        this.y = y;
        sheet = sprite;
        bounds = new int[4];
    }


    final void setSheet(Sprite sprite) {
        sheet = sprite;
        animIndex = 0;
        frameIndex = 0;
        frameTick = 0;
    }


    final void setAnimation(int index) {
        if (index != animIndex) {
            animIndex = index;
            frameIndex = 0;
            frameTick = 0;
        }
    }


    /**
     * True on the group's last frame once the tick reaches duration - 1, or at once if that
     * frame's duration is 0.
     */
    final boolean isFinished() {
        if (frameIndex != sheet.getGroupSize(animIndex) - 1)
            return false;

        int duration = sheet.getDuration(animIndex, frameIndex);
        if (duration != 0) {
            if (frameTick < duration - 1)
                return false;
        }

        return true;
    }


    final void paint(Graphics g) {
        if (sheet == null)
            return;

        // A non-negative tick draws the current animation frame; a negative tick falls back to the
        // whole sprite, then to the bare frame, just as computeBounds does.
        if (frameTick >= 0)
            sheet.drawPart(animIndex, frameIndex, x, y, 0);
        else if (animIndex >= 0)
            sheet.drawSprite(animIndex, x, y, 0);
        else if (frameIndex >= 0)
            sheet.drawFrame(frameIndex, x, y, 0);
    }


    final void nextFrame() {
        if (sheet == null)
            return;

        if (frameTick < 0)
            return;

        // A duration of 0 holds the current frame; otherwise the frame advances after duration
        // calls and wraps to 0 after the group's last frame.
        int duration = sheet.getDuration(animIndex, frameIndex);
        if (duration == 0)
            return;

        if (++frameTick < duration)
            return;

        frameTick = 0;
        if (++frameIndex >= sheet.getGroupSize(animIndex))
            frameIndex = 0;
    }


    final int[] computeBounds() {
        if (sheet != null) {
            if (frameTick >= 0)
                sheet.measurePart(bounds, animIndex, frameIndex, x, y, 0);
            else if (animIndex >= 0)
                sheet.getSpriteBounds(bounds, animIndex, x, y, 0);
            else if (frameIndex >= 0)
                sheet.measureFrame(bounds, frameIndex, x, y, 0);
        }

        return bounds;
    }

}
