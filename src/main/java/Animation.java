/*
 * The image data of a Sprite: its encoded image bytes (PNG) at offset in buffer, how many bytes
 * they take, and, once the sprite's tables are read, the size of one pose band of the image and
 * the number of bands. The cache preallocates some records: one keeps its own buffer for every
 * reload, the battle's enemy records point into Game.recordBuffer one after another.
 */
public class Animation {

	/**
	 * The encoded image starts at offset in buffer and takes size bytes.
	 */
	public byte[] buffer;
	public int offset;
	public int size;

	/**
	 * Width and height of one pose band; the image holds poseCount bands stacked vertically.
	 */
	public int width;
	public int height;
	public int poseCount = 1;

	/**
	 * Reserves capacity bytes of image storage; with 0 the owner points buffer at a shared array
	 * before each load. variants and colours are the palette table sizes the data is laid out for;
	 * the tables themselves are sized when they are read.
	 */
	public void configure(int variants, int colours, int capacity) {
		buffer = capacity > 0 ? new byte[capacity] : null;
	}
}
