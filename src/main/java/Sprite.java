/*
 * Animated game objects for the canvas. A begun Sprite holds a slot index in MusicGameCanvas (-1
 * while free) and a position in fixed point with 8 fraction bits. It plays frame sequences, one
 * state at a time, from a frames object shared by every sprite of its kind. setup or deserialize
 * fills a sprite and starts its state, update runs its per-tick logic, and draw paints the current
 * frame and then advances the animation. For kind 0 the state selects an action type: one type
 * waits for the shared currentTrigger to play a paired animation, and the others mark the sprite
 * for release once their animation finishes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public short[] xBuf;
    public short[] yBuf;
    public int[] pathX;
    public int[] pathY;
    /**
     * Fixed point with 8 fraction bits. draw shifts right by 8, so a posX of 2560 paints at pixel
     * 10.
     */
    public int posX;
    public int posY;
    public int velX;
    public int counter;
    public int delay;
    public int stepCount;
    public int loopCount;
    public int kind;
    public int spriteId;
    public int attr;
    /**
     * Read by hasFlag and update. Bit 0x4000 turns off the per-tick logic.
     */
    public int flags;
    /**
     * Bit 0x10 holds the last frame when an animation ends. Bit 0x400 is copied to spriteFlags on
     * release. Bit 0x4000 makes draw release the sprite once it has finished.
     */
    public int statusFlags;
    public short[] ctrl;
    /**
     * Counts draws spent on the current frame. A negative value is never incremented, which keeps
     * the current frame.
     */
    public int frameTimer;
    public int frameDuration;
    public int frameId;
    public int frameNo;
    /**
     * Set when the animation runs past its last frame, and cleared only by changeState.
     */
    public boolean finished;
    public int palette;
    public int linkId;
    public boolean hFlip;
    public boolean vFlip;
    public int index;
    private int pending;
    public final int idleMode;
    public final int walkMode;
    public int state;
    public int triggerId;
    public int actionType;
    public final int stopMode;
    public final int flyMode;
    public final int jumpMode;
    public final int fallMode;
    public final int hitMode;
    public final int defaultDir;
    public final int directionSign;
    public short[] extra;
    private short[] cacheX;
    private short[] cacheY;
    public final static Random random;
    public int lockCount;
    public Sprite2 frames;
    public static short[] lookupA;
    public static short[] lookupB;
    public static short[] sharedFrames;
    public static int speedLimit = 15;
    public int phase;
    public int tickCount;
    public short[] bodyData;
    private int origX;
    private int origY;
    /**
     * Shared by all sprites. An idle kind-0 sprite whose triggerId equals this plays its next
     * state.
     */
    public static int currentTrigger;
    public static Sprite currentPlayer;
    /**
     * begin refuses a sprite whose slot is already set.
     */
    public int slot;
    public int reserved;
    /**
     * Starts at 50 and rises by one each update. While it is below 36 the current player blinks in
     * draw.
     */
    public int timer;

    public Sprite() {
        this.xBuf = new short[4];
        this.yBuf = new short[4];
        this.ctrl = new short[2];
        this.reserved = 0;
        this.cacheX = new short[4];
        this.cacheY = new short[4];
        this.idleMode = 0;
        this.walkMode = 1;
        this.stopMode = 0;
        this.flyMode = 1;
        this.jumpMode = 2;
        this.fallMode = 3;
        this.hitMode = 4;
        this.defaultDir = 0;
        this.directionSign = 1;
        this.timer = 50;
        this.bodyData = new short[4];
        this.slot = -1;
    }

    /**
     * Clears the sprite through reset and claims the slot. When index is non-negative it also
     * begins the sprite at linkSlot, using linkIndices[index] as that sprite's index.
     */
    public boolean begin(final int slot, final int index) {
        if (this.slot >= 0) {
            return false;
        }
        this.index = index;
        this.reset();
        this.slot = slot;
        if (index >= 0) {
            MusicGameCanvas.sprites[MusicGameCanvas.linkSlot].begin(MusicGameCanvas.linkSlot, MusicGameCanvas.linkIndices[index]);
        }
        return true;
    }

    /**
     * Frees the slot unless the sprite is unused, locked, has flag 32, or is linked while a link
     * is active. The flips are cleared even when it refuses.
     */
    public boolean release() {
        this.hFlip = false;
        this.vFlip = false;
        if (this.slot < 0) {
            return false;
        }
        if (this.lockCount > 0) {
            return false;
        }
        // Copied before the refusal checks, so the mark reaches spriteFlags even if the sprite
        // keeps its slot.
        if ((this.statusFlags & 0x400) != 0x0) {
            MusicGameCanvas.spriteFlags[this.index] |= 0x400;
        }
        if (this.hasFlag(32)) {
            return false;
        }
        if (MusicGameCanvas.activeLink >= 0 && this.linkId >= 0) {
            return false;
        }
        if (this.frames != null) {
            this.frames = null;
        }
        this.slot = -1;
        return true;
    }

    public boolean hasFlag(final int flag) {
        // The top two bits of the argument are ignored and every remaining bit must be set, so
        // hasFlag(0) is always true.
        final int mask = flag & 0x3FFFFFFF;
        if ((this.flags & mask) == mask) {
            return true;
        }
        return false;
    }

    public static Sprite create(final int kind, final int spriteId, final int posX, final int posY, final boolean hFlip) {
        // setup builds a new Sprite when activateShell returns null.
        return setup(MusicGameCanvas.activateShell(-1, true), kind, spriteId, posX, posY, hFlip);
    }

    public static Sprite setup(Sprite sprite, final int kind, final int spriteId, final int posX, final int posY, final boolean hFlip) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        sprite.posX = posX;
        sprite.posY = posY;
        // A spriteId of -1 keeps the current id and does not restart the state.
        if (spriteId != -1) {
            sprite.spriteId = spriteId;
        }
        sprite.kind = kind;
        sprite.frames = MusicGameCanvas.spriteTypes[kind];
        sprite.hFlip = hFlip;
        sprite.loopCount = 12;
        if (spriteId != -1) {
            sprite.setState(spriteId);
        }
        // Points the frames at this kind's graphics file and, for kind 0, picks the action type
        // from the state.
        sprite.tick(-1);
        return sprite;
    }

    public void stop(final boolean mark) {
        // Releases through MusicGameCanvas by slot. With mark set, it also records bit 0x400 for
        // this sprite's index.
        MusicGameCanvas.releaseSprite(this.slot);
        if (mark) {
            MusicGameCanvas.spriteFlags[this.index] |= 0x400;
        }
    }

    /**
     * Leaves slot, position and state untouched, which is why begin sets the slot after calling
     * it.
     */
    public boolean reset() {
        this.velX = 0;
        this.counter = 0;
        this.delay = 0;
        this.stepCount = 0;
        this.loopCount = -1;
        this.palette = 0;
        this.lockCount = 0;
        this.flags = 0;
        this.statusFlags = 0;
        this.pending = 0;
        this.timer = 50;
        this.pathX = this.pathY = null;
        this.extra = null;
        this.frames = null;
        return true;
    }

    public void setState(final int n) {
        this.changeState(n, true);
    }

    public void changeState(final int state, final boolean force) {
        // A state of -1 only prints a warning and is still applied.
        if (state == -1) {
            System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
        }
        // Unless the state changes or force is true, the running animation is not restarted.
        if (state == this.state && !force) {
            return;
        }
        this.finished = false;
        this.state = state;
        this.frameNo = 0;
        this.frameTimer = 0;
        this.loadFrame();
    }

    public int nextFrame() {
        if (this.frameTimer >= 0) {
            ++this.frameTimer;
        }
        if (this.frameTimer < this.frameDuration) {
            return this.frameId;
        }
        // Frame data is counted in pairs, so one frame lasts frameDuration draws.
        ++this.frameNo;
        if (this.frameNo >= this.frames.frameCounts[this.state]) {
            // Without bit 0x10, frameNo becomes -1. Since frameTimer is not reset, the next call
            // steps to frame 0 and the animation loops. With the bit set, frameNo returns to the
            // last frame, so that frame repeats. With three frames, frame 2 ends and frameNo
            // becomes -1, or stays 2.
            if ((this.statusFlags & 0x10) == 0x0) {
                this.frameNo = -1;
            }
            else {
                --this.frameNo;
            }
            this.finished = true;
            return 0;
        }
        this.frameTimer = 0;
        this.loadFrame();
        return this.frameId;
    }

    private void loadFrame() {
        try {
            // frameData holds id and duration pairs, so frame n reads entries 2n and 2n+1. A
            // negative id gets 256 added, so -2 becomes 254.
            this.frameId = this.frames.frameData[this.state][this.frameNo << 1];
            if (this.frameId < 0) {
                this.frameId += 256;
            }
            this.frameDuration = this.frames.frameData[this.state][(this.frameNo << 1) + 1];
        }
        catch (Exception ex) {
            // missing frame data: keep the previous frame
        }
    }

    public void draw(final Graphics graphics) {
        try {
            // A finished sprite with status bit 0x4000 is released instead of drawn.
            if (this.finished && (this.statusFlags & 0x4000) != 0x0) {
                MusicGameCanvas.releaseSprite(this.slot);
                return;
            }
            // the player blinks while the timer is low
            if (this != Sprite.currentPlayer || this.timer >= 36 || this.timer % 3 != 0) {
                this.frames.drawFrame(this.palette, this.frameId, this.posX >> 8, this.posY >> 8, this.hFlip, this.vFlip);
            }
            // Resets the clip to the full 176x220 area after the frame is drawn.
            graphics.setClip(0, 0, 176, 220);
            // The animation advances once per draw call, not per update.
            this.nextFrame();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void init() {
    }

    private void syncModel() {
        // frames is the shared object for this kind, so every sprite of the kind sees the same
        // graphics file.
        this.frames.gliFile = MusicGameCanvas.gliFiles[this.kind];
    }

    private void dispatchMode() {
        switch (this.kind) {
            case 0: {
                this.setActionType();
                break;
            }
        }
    }

    public void setActionType() {
        switch (this.state) {
            case 0:
            case 2:
            case 4: {
                // Moves the sprite down by 3072, which is 12 pixels, and clears the shared
                // trigger.
                this.posY += 3072;
                this.actionType = 0;
                this.phase = 0;
                Sprite.currentTrigger = -1;
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10: {
                this.actionType = 2;
                break;
            }
            case 22: {
                this.actionType = 1;
                break;
            }
            default: {
                this.actionType = 3;
                break;
            }
        }
    }

    public void update() {
        // With bit 0x4000 clear, it counts a tick and runs the kind's logic. Otherwise a flags
        // value of exactly 0x4002 stops the sprite, and exactly 0x4003 stops it and marks it.
        if ((this.flags & 0x4000) == 0x0) {
            ++this.tickCount;
            ++this.timer;
            this.dispatchAction();
        }
        else if (this.flags == 16386) {
            this.stop(false);
        }
        else if (this.flags == 16387) {
            this.stop(true);
        }
    }

    private void dispatchAction() {
        switch (this.kind) {
            case 0: {
                this.updateAction();
                break;
            }
        }
    }

    public void updateAction() {
        switch (this.actionType) {
            case 0: {
                switch (this.phase) {
                    case 0: {
                        // Each waiting state is paired with the next one. For example, state 2
                        // plays state 3 when triggered, then returns to state 2 once state 3
                        // finishes.
                        if (this.triggerId == Sprite.currentTrigger) {
                            this.phase = 1;
                            this.changeState(this.state + 1, true);
                        }
                        return;
                    }
                    case 1: {
                        if (this.finished) {
                            this.phase = 0;
                            this.changeState(this.state - 1, true);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 1: {
                if (this.finished) {
                    this.statusFlags |= 0x4000;
                }
                break;
            }
            case 2: {
                if (this.finished) {
                    this.statusFlags |= 0x4000;
                    MusicGameCanvas.judgeShown = false;
                }
                break;
            }
            case 3: {
                if (this.finished) {
                    this.statusFlags |= 0x4000;
                    MusicGameCanvas.comboShown = false;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public void tick(final int n) {
        this.syncModel();
        this.dispatchMode();
    }

    /**
     * Reads a 22-byte header and then 2 bytes per extra value. The header holds 2 skipped bytes,
     * kind, state, 4 attribute bytes (bit 0 hFlip, bit 1 vFlip), loopCount, a byte length that is
     * halved into the value count, 2-byte x and y, and 8 skipped bytes. A length byte of 6 gives
     * three values, so the record spans 28 bytes.
     */
    public void deserialize(final byte[] array, int offset) {
        offset += 2;
        this.kind = array[offset++];
        this.frames = MusicGameCanvas.spriteTypes[this.kind];
        this.state = array[offset++];
        final int attrBits = MusicGameCanvas.readBits(array, offset, 4, true);
        offset += 4;
        this.hFlip = ((attrBits & 0x1) != 0x0);
        this.vFlip = ((attrBits & 0x2) != 0x0);
        this.loopCount = array[offset++];
        final int count = array[offset++] >> 1;
        this.extra = new short[count];
        // Coordinates are shifted into fixed point and also kept in origX and origY.
        this.posX = (MusicGameCanvas.readBits(array, offset, 2, true) << 8);
        this.origX = this.posX;
        offset += 2;
        this.posY = (MusicGameCanvas.readBits(array, offset, 2, true) << 8);
        this.origY = this.posY;
        offset += 2;
        // skip 8 unused bytes
        offset += 8;
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                this.extra[i] = (short)MusicGameCanvas.readBits(array, offset, 2, true);
                offset += 2;
            }
        }
        // Forced, so the animation restarts at frame 0 even though state was set directly above.
        this.changeState(this.state, true);
    }

    static {
        Sprite.lookupA = new short[4];
        Sprite.lookupB = new short[4];
        Sprite.sharedFrames = new short[4];
        random = new Random();
    }
}
