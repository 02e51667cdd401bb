import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set: for each state its frames (frame id, duration in frames),
 * drawn from the frames of a GliFile.
 * Data: int attributes; u8 state count; for each state u8 frame count and the pairs.
 */
public class Sprite2 {

	public static long[] typeKeys;
	public static int[] typeAttrs;

	public int attributes;
	public GliFile gliFile;
	public int[] frameCounts;
	public byte[][] frameData;

	/**
	 * Counts are read unsigned, so a state holds 0 to 255 frames at two bytes each: 200 frames
	 * read 400 bytes.
	 */
	public void load(DataInputStream in, int type) throws IOException {
		attributes = in.readInt();
		int states = in.readUnsignedByte();
		frameCounts = new int[states];
		frameData = new byte[states][];
		for (int s = 0; s < states; s++) {
			frameCounts[s] = in.readUnsignedByte();
			frameData[s] = new byte[frameCounts[s] * 2];
			in.readFully(frameData[s]);
		}
	}

	public int frameWidth(int frame) {
		// frameInfo holds two entries per frame, and the even one is read: frame 3 reads index 6.
		return gliFile.frameInfo[frame << 1];
	}

	public void drawFrame(int palette, int frame, int x, int y, boolean hFlip, boolean vFlip) {
		// lcdui.game.Sprite's TRANS_NONE 0, TRANS_MIRROR_ROT180 1, TRANS_MIRROR 2, TRANS_ROT180 3
		int transform = hFlip ? (vFlip ? 3 : 2) : (vFlip ? 1 : 0);
		gliFile.selectPalette(palette);
		gliFile.drawFrame(MusicGameCanvas.gc, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}
}
