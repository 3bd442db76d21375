/*
 * Draws an animation from AnimPlayer together with an optional still image clipped to the bounds
 * of the animation's current frame. advance copies those bounds into clipRect before moving the
 * player on one step, and draw saves the GameMain clip, draws the image inside clipRect, restores
 * the clip and then draws the animation over it. advance has to run before draw for the clip to
 * match a frame; until then clipRect is all zeros, so the image is clipped away.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLayer {

	private AnimPlayer animPlayer;
	private int offsetX;
	private int offsetY;
	private int[] clipRect;
	private Image image;
	private int[] imageParams;

    public ImageLayer()
    {
        this.offsetX = 0;
        this.offsetY = 0;
        this.animPlayer = new AnimPlayer();
        this.clipRect = new int[4];
    }

    public ImageLayer(Animation anim, int unused1, int unused2)
    {
        this.offsetX = 0;
        this.offsetY = 0;
        this.animPlayer = new AnimPlayer(anim, 0, 0);
        this.clipRect = new int[4];
    }

    public final void draw()
    {
        int[] saved = new int[4];
        saved[0] = GameMain.getClipX();
        saved[1] = GameMain.getClipY();
        saved[2] = GameMain.getClipWidth();
        saved[3] = GameMain.getClipHeight();
        Graphics graphics = GameMain.graphics;
        int drawn = 0;

        // Only mode 2, the one setImage stores, is drawn; imageParams[1] and [2] give the image
        // position.
        if(this.image != null && this.imageParams[0] == 2)
        {
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            graphics.drawImage(this.image, this.imageParams[1], this.imageParams[2], 0);
            drawn = 1;
        }
        // The clip is restored only when it was changed above.
        if(drawn != 0)
        {
            GameMain.setClip(saved[0], saved[1], saved[2], saved[3]);
        }

        this.animPlayer.draw();
    }

    public final void advance(int unused)
    {
        int seq = this.animPlayer.getSequence();
        int step = this.animPlayer.getFrame();
        // A negative sequence or frame keeps the previous bounds.
        if(step >= 0 && seq >= 0)
        {
            // frame bounds, turned into x, y, width, height
            this.animPlayer.getAnim().getFrameBounds(this.clipRect, seq, step, this.offsetX, this.offsetY, 0);
            // Corners become sizes: bounds 10, 20, 50, 60 give width 40 and height 40.
            this.clipRect[2] -= this.clipRect[0];
            this.clipRect[3] -= this.clipRect[1];
        }
        this.animPlayer.advance(1);
    }

    public final void playSequence(int sequence, int repeats)
    {
        this.animPlayer.setSequence(sequence, repeats);
    }

    public final boolean isDone() {
        return this.animPlayer.isDone();
    }

    public final void setAnimation(Animation anim)
    {
        this.animPlayer.setAnim(anim);
    }

    public final Animation getAnimation() {
        return this.animPlayer.getAnim();
    }

    public final void setOffset(int x, int y)
    {
        this.offsetX = x;
        this.offsetY = y;
        this.animPlayer.setOrigin(this.offsetX, this.offsetY);
    }

    public final void addFlags(int bits) {
        this.animPlayer.drawFlags |= bits;
    }

    public final void setImage(Image newImage, int unused1, int unused2) {
        // Always mode 2 at 0, 0.
        this.image = newImage;
        this.imageParams = new int[] {
            2, 0, 0
        };
    }

    public final int getSequenceLength() {
        return this.animPlayer.getFrameCount();
    }

}
