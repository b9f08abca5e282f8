/*
 * Animated tile marker that can blink while a placement is being chosen. In state 1, tick flips
 * visibility every 100 time units and asks world.canPlace whether the selected type and variant
 * fit at this tile. paint turns the state, size and that validity phase into an animation
 * sequence. save and load write and read the same fields in the same order, so the two must change
 * together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class BlinkIndicator extends GameUnit {
    private int counter;
    public int phase;
    public boolean visible;
    private AnimationPlayer animator = new AnimationPlayer(64, 0);

    public static void initAssets() {
        DatContainer.ensureLoaded(64, 0);
    }

    public static void init() {

    }

    public BlinkIndicator() {
        super(0);
        setState(0);
    }

    public void paint(Graphics g) {
        switch (this.state) {
            case 0:
            case 1:
                // With size 1, phase 0 (placement allowed) selects sequence 1 and phase 1 selects
                // sequence 2.
                this.animator.playSequenceLoop(((this.size * 2) + this.phase) - 1, false);
                break;
            case 2:
                this.animator.playSequence(0);
                break;
            default:
                break;
        }
        if (this.visible) {
            this.animator.paintAt(g, this.screenPos[0], this.screenPos[1]);
        }
    }

    public void tick(int dt) {
        if (this.state == 1) {
            this.counter -= dt;
            if (this.counter < 0) {
                // Adding 100 instead of resetting keeps the overshoot. For example, counter 20
                // with dt 30 drops to -10 and becomes 90, so the blink rate does not drift with
                // frame timing.
                this.counter += 100;

                this.visible = !this.visible;
                setPhase(world.canPlace(world.selectedType, world.selectedVariant, tileX, tileY));
            }
        }
    }

    public void setPhase(boolean valid) {
        this.phase = valid ? 0 : 1;
    }

    public void setState(int state) {
        this.visible = true;
        this.phase = 0;
        this.size = 1;
        switch (state) {
            case 1:
                this.counter = 100;
                break;
            default:
                break;
        }
        this.state = state;
    }

    public void save(DataOutputStream dos) throws IOException {
        dos.writeByte(this.tileX);
        dos.writeByte(this.tileY);
        dos.writeByte(this.state);
        dos.writeByte(this.size);
        dos.writeInt(this.counter);
        dos.writeByte(this.phase);
        dos.writeBoolean(this.visible);
    }

    public void load(DataInputStream dis) throws IOException {
        setTilePosition(dis.readByte(), dis.readByte());
        // setState resets size, phase and visible, so the saved values must be read after this
        // call or they would be overwritten.
        setState(dis.readByte());
        this.size = dis.readByte();
        this.counter = dis.readInt();
        this.phase = dis.readByte();
        this.visible = dis.readBoolean();
    }
}
