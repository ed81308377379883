/*
 * An image cut into frames, with animations that step through them. Game.loadEntity reads a
 * sprite from two archive entries: prepare takes the selected entry as the encoded image, kept in
 * imageData, and setReady the next one as the tables of frames, animations and palettes. A frame
 * is a rectangle of the image drawn with its anchor at the given point. An animation is a list of
 * steps (frame, ticks, dx, dy) that repeats, and callers pass the tick they are at. The image may
 * hold several poses as equal bands stacked vertically, and pose picks the band. mode picks a
 * palette, setTint blends towards a colour, and an offset of 0 or more mirrors every draw about
 * that x.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * The encoded image and the size of one pose band. Game preallocates it for the kept sprites.
	 */
	public Animation imageData = new Animation();

	/**
	 * Palette to draw with; -1, or a palette the tables lack, draws the image's own colours.
	 */
	public int palette = -1;

	/**
	 * Band of the image the frames are cut from, 0 to imageData.poseCount - 1.
	 */
	public int pose;

	/**
	 * While 0 or more, every draw is mirrored about this x.
	 */
	public int mirrorX = -1;

	/**
	 * Above 0, animations are drawn mirrored about the point they are drawn at.
	 */
	public int facing;

	/**
	 * Set on preallocated sprites: the cache keeps the object and reloads into it.
	 */
	public boolean loaded;

	/**
	 * Set by the cache on slots that stay loaded; they keep their image bytes once decoded.
	 */
	public boolean pinned;

	private Image image;
	private Image[] variants;
	private Image tinted;
	private int tintedMode;
	private int tintedWith;

	/**
	 * Tint level in the top byte and colour in the low 24 bits; 0 is no tint.
	 */
	private int tint;

	/**
	 * Frame f is x, y, width, height, anchor x, anchor y at 6 * f.
	 */
	private int[] frames = new int[0];

	/**
	 * Animation a is its steps, four values each: frame, ticks, dx, dy.
	 */
	private int[][] anims = new int[0][];

	/**
	 * Palette p gives the colour that replaces colours[k] at palettes[p][k].
	 */
	private int[] colours = new int[0];
	private int[][] palettes = new int[0][];

	private byte[] tables;
	private int at;

	/**
	 * The table sizes a caller reserves for a preallocated sprite. Tables are sized
	 * when read, so this only marks the object as one the cache keeps.
	 */
	public void setFrame(int frameCount, int partCount, int animCount, int partTotal, int stepTotal) {
		loaded = true;
	}

	/**
	 * Takes the selected archive entry as the encoded image. When imageData has room in its own
	 * or a shared buffer, the bytes are copied to its offset and decoded at once, since that buffer
	 * is reused; otherwise the entry array is kept and decoded by load or at the first draw.
	 */
	public void prepare() {
		byte[] bytes = DataReader.readEntry(DataReader.entry);
		Animation data = imageData;
		data.size = bytes.length;
		image = null;
		variants = null;
		tinted = null;
		if (data.buffer == null || data.offset + data.size > data.buffer.length) {
			data.buffer = bytes;
			data.offset = 0;
			return;
		}
		System.arraycopy(bytes, 0, data.buffer, data.offset, data.size);
		try {
			image = Image.createImage(data.buffer, data.offset, data.size);
		} catch (Exception e) {
			// left to load, which makes the blank image once the frames are known
		}
	}

	/**
	 * Reads the selected archive entry as the tables (layout in src/main/data/SPRITES.md) and sets the pose
	 * band size. With lazy false the image is decoded at once; true leaves it to load or the first
	 * draw.
	 */
	public void setReady(boolean lazy) {
		// A pinned sprite stays loaded: the cache keeps its object when the slot is released
		loaded |= pinned;
		tables = DataReader.readEntry(DataReader.entry);
		at = 0;
		int poses = Math.max(1, next(1));
		frames = new int[next(1) * 6];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (short) next(2);
		}
		anims = new int[next(1)][];
		for (int a = 0; a < anims.length; a++) {
			int[] steps = anims[a] = new int[next(1) * 4];
			for (int s = 0; s < steps.length; s += 4) {
				steps[s] = next(1);
				steps[s + 1] = Math.max(1, next(1));
				steps[s + 2] = (short) next(2);
				steps[s + 3] = (short) next(2);
			}
		}
		int count = next(1);
		colours = new int[next(1)];
		palettes = new int[count][colours.length];
		for (int p = -1; p < count; p++) {
			for (int k = 0; k < colours.length; k++) {
				(p < 0 ? colours : palettes[p])[k] = next(3);
			}
		}
		tables = null;
		// A PNG's header gives its size at bytes 16 and 20, so the image need not be decoded yet.
		Animation data = imageData;
		boolean png = data.buffer != null && data.size >= 24;
		data.poseCount = poses;
		data.width = image != null ? image.getWidth() : png ? DataReader.readInt(data.buffer, data.offset + 16) : extent(0);
		data.height = (image != null ? image.getHeight() : png ? DataReader.readInt(data.buffer, data.offset + 20) : extent(1) * poses) / poses;
		if (!lazy) {
			load();
		}
	}

	private int next(int count) {
		int value = 0;
		for (; count > 0; count--, at++) {
			value = value << 8 | (at < tables.length ? tables[at] & 0xFF : 0);
		}
		return value;
	}

	/**
	 * Largest right (k 0) or bottom (k 1) edge of the frames, at least 1.
	 */
	private int extent(int k) {
		int size = 1;
		for (int i = 0; i < frames.length; i += 6) {
			size = Math.max(size, frames[i + k] + frames[i + k + 2]);
		}
		return size;
	}

	/**
	 * Decodes the image if it is not decoded yet; the battle loader calls this in its own thread.
	 * A missing or broken image becomes a blank one covering every frame in every pose. Unless the
	 * sprite is pinned or preallocated, its image bytes are dropped afterwards.
	 */
	public void load() {
		if (image != null) {
			return;
		}
		Animation data = imageData;
		try {
			image = Image.createImage(data.buffer, data.offset, data.size);
		} catch (Exception e) {
			int height = extent(1) * data.poseCount;
			image = Image.createRGBImage(new int[extent(0) * height], extent(0), height, true);
		}
		if (!pinned && !loaded) {
			data.buffer = null;
		}
	}

	/**
	 * Blends every pixel towards colour by level / 255 until changed; level 0 removes the tint.
	 */
	public void setTint(int colour, int level) {
		tint = level <= 0 ? 0 : Math.min(level, 255) << 24 | colour & 0xFFFFFF;
	}

	/**
	 * Sets the tint level and keeps its colour, so phase 0 clears any tint.
	 */
	public void setPhase(int phase) {
		setTint(tint, phase);
	}

	/**
	 * The image to draw: decoded, in palette mode, then tinted. Variants are made once and kept.
	 */
	private Image picture() {
		load();
		int p = palette >= 0 && palette < palettes.length ? palette : -1;
		Image picture = image;
		if (p >= 0) {
			if (variants == null) {
				variants = new Image[palettes.length];
			}
			if (variants[p] == null) {
				variants[p] = recolour(p, 0);
			}
			picture = variants[p];
		}
		if (tint != 0) {
			if (tinted == null || tintedMode != p || tintedWith != tint) {
				tinted = recolour(p, tint);
				tintedMode = p;
				tintedWith = tint;
			}
			picture = tinted;
		}
		return picture;
	}

	private Image recolour(int p, int tint) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		int level = tint >>> 24;
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i];
			if (c >>> 24 == 0) {
				continue;
			}
			for (int k = 0; p >= 0 && k < colours.length; k++) {
				if (colours[k] == (c & 0xFFFFFF)) {
					c = c & 0xFF000000 | palettes[p][k];
					break;
				}
			}
			for (int shift = 0; level > 0 && shift < 24; shift += 8) {
				int v = c >> shift & 0xFF;
				c += ((tint >> shift & 0xFF) - v) * level / 255 << shift;
			}
			rgb[i] = c;
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	public void draw(Graphics g, int frame, int x, int y) {
		draw(g, frame, x, y, 0, false);
	}

	public void draw(Graphics g, int frame, int x, int y, int transform) {
		draw(g, frame, x, y, transform, false);
	}

	/**
	 * Draws a frame with its anchor at (x, y). transform is a drawRegion transform (the TRANS_
	 * values of the MIDP game Sprite; 2 mirrors). mirror flips the frame in place (its callers
	 * centre it with the unflipped anchor), and an offset of 0 or more flips it too, moving x to
	 * 2 * offset - x. A frame the tables lack, or
	 * one reaching outside the image, draws nothing.
	 */
	public void draw(Graphics g, int frame, int x, int y, int transform, boolean mirror) {
		if (frame < 0 || frame * 6 >= frames.length) {
			return;
		}
		int i = frame * 6;
		if (mirrorX >= 0) {
			x = 2 * mirrorX - x;
			mirror = !mirror;
		}
		int width = frames[i + 2];
		int band = pose > 0 && pose < imageData.poseCount ? pose * imageData.height : 0;
		try {
			g.drawRegion(picture(), frames[i], frames[i + 1] + band, width, frames[i + 3], mirror ? transform ^ 2 : transform,
					x - frames[i + 4], y - frames[i + 5], Graphics.TOP | Graphics.LEFT);
		} catch (IllegalArgumentException e) {
			// nothing is drawn
		}
	}

	public void drawSprite(Graphics g, int anim, int tick, int x, int y) {
		drawSprite(g, anim, tick, x, y, false);
	}

	/**
	 * Draws the step of the animation shown at tick, moved by the step's dx and dy. Ticks repeat
	 * every measure(anim); a negative tick or an animation the tables lack draws nothing. mirror, or
	 * a facing above 0, flips the frame about x and turns dx round.
	 */
	public void drawSprite(Graphics g, int anim, int tick, int x, int y, boolean mirror) {
		int s = step(anim, tick);
		if (s < 0) {
			return;
		}
		int[] steps = anims[anim];
		mirror ^= facing > 0;
		draw(g, steps[s], mirror ? x - steps[s + 2] : x + steps[s + 2], y + steps[s + 3], 0, mirror);
	}

	/**
	 * drawSprite cut into rows slice pixels high, each moved sideways along a triangle wave of
	 * this amplitude whose period counts ticks and rows; amplitude 0 draws the picture still.
	 */
	public void drawAnimated(Graphics g, int anim, int x, int y, int tick, int amplitude, int period, int slice) {
		int s = step(anim, tick);
		if (s < 0 || slice < 1 || anims[anim][s] * 6 >= frames.length) {
			return;
		}
		int i = anims[anim][s] * 6;
		int top = y + anims[anim][s + 3] - frames[i + 5];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int row = 0, k = tick; row < frames[i + 3]; row += slice, k++) {
			int wave = period > 0 ? k % period * 4 * amplitude / period : amplitude;
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(clipX, top + row, clipWidth, slice);
			drawSprite(g, anim, tick, x + (wave < 2 * amplitude ? wave - amplitude : 3 * amplitude - wave), y);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws frame 0 dissolved in groups of four rows: the first step rows of each group (step 0
	 * to 4), or with invert the other 4 - step, so counting step fades the picture in or out.
	 */
	public void drawEffect(Graphics g, int x, int y, int step, boolean invert) {
		if (frames.length == 0) {
			return;
		}
		step = Math.max(0, Math.min(4, step));
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int row = y - frames[5]; row < y - frames[5] + frames[3]; row += 4) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(clipX, invert ? row + step : row, clipWidth, invert ? 4 - step : step);
			draw(g, 0, x, y);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Index in anims[anim] of the step shown at tick, or -1.
	 */
	private int step(int anim, int tick) {
		int ticks = measure(anim);
		if (tick < 0 || ticks == 0) {
			return -1;
		}
		int[] steps = anims[anim];
		int s = 0;
		tick %= ticks;
		while ((tick -= steps[s + 1]) >= 0) {
			s += 4;
		}
		return s;
	}

	/**
	 * Length of the animation in ticks; 0 for one the tables lack.
	 */
	public int measure(int anim) {
		int ticks = 0;
		for (int s = 1; anim >= 0 && anim < anims.length && s < anims[anim].length; s += 4) {
			ticks += anims[anim][s];
		}
		return ticks;
	}

	/**
	 * True once the animation has played to its end by tick.
	 */
	public boolean isFinished(int anim, int tick) {
		return tick >= measure(anim);
	}

	public int frameWidth(int frame) {
		return part(frame, 2);
	}

	public int frameHeight(int frame) {
		return part(frame, 3);
	}

	public int anchorX(int frame) {
		return part(frame, 4);
	}

	public int anchorY(int frame) {
		return part(frame, 5);
	}

	private int part(int frame, int k) {
		return frame >= 0 && frame * 6 < frames.length ? frames[frame * 6 + k] : 0;
	}
}
