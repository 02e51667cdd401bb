import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames cut from one image, with one image for each palette.
 * File: u16 frame count; for each frame u16 x, y, width, height in the sheet;
 * u8 palette count; for each palette an int length and that many bytes of PNG.
 */
public class GliFile {

	/** Width and height of each frame. */
	public short[] frameInfo;
	private short[] framePos;
	private byte[][] paletteData;
	private Image[] palettes;
	private int palette;
	private int offsetX;
	private int offsetY;

	public void load(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			int count = in.readUnsignedShort();
			framePos = new short[count * 2];
			frameInfo = new short[count * 2];
			for (int i = 0; i < count * 2; i += 2) {
				framePos[i] = in.readShort();
				framePos[i + 1] = in.readShort();
				frameInfo[i] = in.readShort();
				frameInfo[i + 1] = in.readShort();
			}
			paletteData = new byte[in.readUnsignedByte()][];
			for (int p = 0; p < paletteData.length; p++) {
				paletteData[p] = new byte[in.readInt()];
				in.readFully(paletteData[p]);
			}
			in.close();
		} catch (Exception e) {
			DebugLog.error(e);
		}
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/** Decodes the palette images. */
	public void prepare() {
		palettes = new Image[paletteData.length];
		for (int p = 0; p < palettes.length; p++) {
			palettes[p] = Image.createImage(paletteData[p], 0, paletteData[p].length);
		}
		paletteData = null;
	}

	public void selectPalette(int p) {
		palette = p;
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int transform, int anchor) {
		int i = frame << 1;
		g.drawRegion(palettes[palette], framePos[i], framePos[i + 1], frameInfo[i], frameInfo[i + 1],
				transform, x + offsetX, y + offsetY, anchor);
	}
}
