/*
 * Parses a packed sprite resource into frame sizes, part layouts for frame groups, animation
 * sequences and palettes, then draws frames to a shared Graphics target. Frames are drawn either
 * from cached Images or by decoding palette-indexed pixels on each draw. loadData fills the
 * instance arrays and buildImageCache turns decoded pixels into Images per palette. Drawing
 * descends from a sequence step (drawSequenceFrame) to a group's parts (drawSequence, drawFrameAt)
 * to one frame (drawFrameRaw). The Graphics target, drawMode, bounds accumulators, pixel buffers
 * and line-break table are static and shared by every instance, so setGraphics must come before
 * drawing and measurements cannot overlap. Text is laid out either with the system font (wrapText,
 * drawWrappedLines, drawTextOutlined) or with glyph groups reached through charIndex (layoutText,
 * drawTextLinesAligned).
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameRenderer {
	/**
	 * Index into GameEngine.frameRenderers that receives frames redirected while both
	 * redirectEnabled and shadowEnabled are set.
	 */
	static final int EFFECT = 27;

	/**
	 * Bits of the mirror argument: bit 1 negates x offsets and reverses pixel rows, bit 2 does the
	 * same for y, and bit 4 selects the rotated paths that swap the axes.
	 */
	static final int FLIP_X = 1;

	static final int FLIP_Y = 2;

	static final int FLIP_XY = 3;

	/**
	 * Used as a renderer index: during the blink phase, frames 12 to 16 are drawn by that renderer
	 * with SHADOW_FRAME_OFFSET subtracted.
	 */
	static final int TRANS_MODE_BLEND = 4;

	static final int SHADOW_FRAME_OFFSET = 12;

	/**
	 * Tags compared with the 16-bit palette format word; for any other value the palettes are
	 * allocated but stay zero.
	 */
	private static final int TJE_PALETTE_FORMAT_32BIT = -30584;

	private static final int TJE_PALETTE_FORMAT_16BIT_4444 = 17476;

	private static final int TJE_PALETTE_FORMAT_16BIT_565 = 25861;

	/**
	 * Tags compared with the 16-bit compressionType word to choose a branch of decodeFrame.
	 */
	private static final int TJE_COMPRESSION_INDEX_BASED_LENGTH = 25840;

	private static final int TJE_COMPRESSION_PLAIN = 10225;

	private static final int TJE_COMPRESSION_ACCUMULATIVE = 22258;

	private static final int TJE_COMPRESSION_BIT4 = 5632;

	private static final int TJE_COMPRESSION_BIT3 = 2048;

	private static final int TJE_COMPRESSION_BIT2 = 1024;

	private static final int TJE_COMPRESSION_BIT1 = 512;

	private static final int TJE_COMPRESSION_ASCII = 22018;

	// text control codes: 1 switches the palette, 2 takes the next char as is
	private static final int TJE_CMD_PALETTE = 1;

	private static final int TJE_CMD_COLOR = 2;

	/**
	 * Maps the low byte of a character to a glyph group index; group 0 gives the width of spaces
	 * and of unmapped characters.
	 */
	static byte[] charIndex;

	/**
	 * Outputs of measureText and drawTextLinesAligned, read by the alignment code right after the
	 * call.
	 */
	static int textWidth;

	static int textHeight;

	static int cursorX;

	static int cursorY;

	static int lineCount;

	static int charCount;

	/**
	 * Tabs pad the line-break table until the number of pairs is a multiple of this value, so it
	 * must be nonzero whenever the text holds a tab.
	 */
	static int tabStop;

	private static Graphics graphics;

	/**
	 * 0 draws to graphics and DRAWMODE_MEASURE only grows the bounds fields; the measure methods
	 * set it and reset it around one draw call.
	 */
	private static int drawMode;

	/**
	 * Holds only one earlier target, so nested setGraphics calls lose the outer target.
	 */
	private static Graphics savedGraphics;

	private static final int DRAWMODE_MEASURE = 1;

	/**
	 * Decode target shared by all instances; decodeFrame returns this array itself, so the next
	 * decode overwrites its contents and the in-place flips change it.
	 */
	private static int[] pixelBuffer = new int[16384];

	public static boolean shadowEnabled = false;

	public static boolean redirectEnabled = false;

	public static boolean overlayEnabled = false;

	public boolean active;

	private int frameCount;

	/**
	 * Source rectangle origins inside the single embedded Image, used with drawRegion when flag
	 * 0x20000000 is set.
	 */
	private short[] frameX;

	private short[] frameY;

	/**
	 * Stored as bytes and always read with & 0xFF, so sizes range from 0 to 255; a zero size makes
	 * a frame invisible and leaves it out of the bounds.
	 */
	private byte[] frameWidth;

	private byte[] frameHeight;

	/**
	 * A nonzero entry skips the frame both when drawing and when caching, but the frame still
	 * counts in measured bounds.
	 */
	byte[] frameHidden;

	/**
	 * Part count of each group; groupStart holds the running sum, which is the group's first part
	 * index.
	 */
	private byte[] groupSlots;

	short[] groupStart;

	/**
	 * Low eight bits of the frame or group a part refers to; bits 0xC0 of frameAttr supply two
	 * more bits, so indices reach 1023.
	 */
	byte[] frameIndex;

	/**
	 * Signed part offsets from the group origin, read as sign-extended bytes or as 16-bit words
	 * when flag 0x400 is set.
	 */
	private short[] frameOffsetX;

	private short[] frameOffsetY;

	/**
	 * Present only with flag 0x4000; drawing a part then switches currentPalette to this value and
	 * leaves it switched.
	 */
	private byte[] frameColor;

	/**
	 * Part attributes: the low nibble is XORed into the mirror bits, 0x10 makes the part a nested
	 * group, 0x04 swaps the x and y mirror bits in drawSequenceMirror, and 0xC0 extends
	 * frameIndex.
	 */
	private byte[] frameAttr;

	/**
	 * Step count of each sequence, with seqStart as its running sum; the seq arrays below are
	 * indexed by seqStart[seq] + local step.
	 */
	byte[] seqCount;

	private short[] seqStart;

	private byte[] seqFrame;

	private byte[] seqDuration;

	private byte[] seqDx;

	private byte[] seqDy;

	private byte[] seqFlags;

	/**
	 * Sixteen optional frame-substitution tables filled by loadRemap; remapIndex -1 turns
	 * substitution off.
	 */
	private short[][] remapTables;

	private int remapIndex;

	/**
	 * Bitfield assembled from the header word ORed with a second word read after the sequence
	 * tables.
	 */
	private int flags;

	/**
	 * paletteB is read by decodeFrame and released by clearCache; paletteA is a parallel copy that
	 * clearCache leaves in place. Both are edited together by clearGreenPixels and
	 * applyPaletteAlpha.
	 */
	private int[][] paletteA;

	private int[][] paletteB;

	/**
	 * Blocks for each palette, spliced into the embedded image bytes by buildImageCache before an
	 * Image is created.
	 */
	private byte[] packedData;

	int paletteCount;

	private int paletteSize;

	private int currentPalette;

	private boolean hasTransparency;

	private short compressionType;

	/**
	 * For the index-based-length format, the low bitShift bits of a byte are a palette index and
	 * the remaining high bits are a repeat count.
	 */
	private int bitMask;

	private int bitShift;

	private byte[] pixelData;

	/**
	 * Start offset of each frame's compressed bytes inside pixelData.
	 */
	private int[] rowOffsets;

	/**
	 * Indexed [palette][frame]; in embedded-image mode each palette holds only slot 0, the whole
	 * atlas.
	 */
	private Image[][] imageCache;

	/**
	 * Running extremes of the frame boxes drawn while drawMode is DRAWMODE_MEASURE.
	 */
	private static int boundsMinX;

	private static int boundsMinY;

	private static int boundsMaxX;

	private static int boundsMaxY;

	/**
	 * Destination for rotated frames; it grows to the largest w*h seen and is kept for later
	 * draws.
	 */
	private static int[] rowBuffer;

	private static int bufferSize = 16384;

	// maps the internal flip/rotate flags to drawRegion transforms
	private static int[] transformMap = new int[] {
		0, 2, 1, 3, 5, 7, 4, 6
	};

	/**
	 * A nonzero magnitude turns on the blink redirect of frames 12 to 16; values up to 5 set the
	 * blink half-period to 6 minus the level.
	 */
	public static int shadowLevel = 0;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Fixed line height used by the system-font text paths instead of a value taken from the font.
	 */
	private static int fontHeight = 18;

	private int lineGap = 0;

	/**
	 * Shared layout table: entry 0 holds the number of lines, followed by pairs of (end char
	 * index, pixel width); a width of -1 marks a tab padding entry. wrapText returns this same
	 * array.
	 */
	private static short[] lineBreaks = new short[100];

	/**
	 * When not -1, they restrict the text routines to the substring from rangeStart up to
	 * rangeEnd; the multi-line drawers set them for each line and reset them to -1 at the end.
	 */
	private static int rangeStart = -1;

	private static int rangeEnd = -1;

	private int savedPalette;

	/**
	 * False when a line is drawn from a multi-line loop, so the single-line drawers do not save or
	 * restore the palette; the loop does that around all of its lines.
	 */
	private boolean textBatch;

	/**
	 * Reads sections in this order: flags and frame count, per-frame geometry, group parts,
	 * sequence steps, the sequence table, a second flags word, then either compressed per-frame
	 * pixels (flag 0x1000000) or one embedded image plus palette blocks (flag 0x20000000). All
	 * multi-byte values are little-endian. Any exception, including a read past the end of data,
	 * ends parsing silently with the fields filled so far and remapTables still unset.
	 */
	final void loadData(byte[] data, int offset) {
		try {
			System.gc();
			// the header is always read from the start of the buffer
			int packedFlags = (data[0] & 0xff);
			packedFlags |= (data[1] & 0xff) << 8;
			packedFlags |= (data[2] & 0xff) << 16;
			packedFlags |= (data[3] & 0xff) << 24;
			flags = packedFlags;
			int rawCount = (data[4] & 0xff);
			rawCount |= (data[5] & 0xff) << 8;
			frameCount = rawCount;
			offset += 6;
			if (frameCount > 0) {
				// Flag 2 gives positions as single unsigned bytes and flag 0x20 as 16-bit words;
				// if both are set, the word values are read second and overwrite the byte values.
				if ((flags & 2) != 0 || (flags & 0x20) != 0) {
					frameX = new short[frameCount];
					frameY = new short[frameCount];
				}
				if ((flags & 2) != 0) {
					for (int idx = 0; idx < frameCount; idx++) {
						int val = (data[offset++] & 0xff);
						frameX[idx] = (short) val;
					}
					for (int idx = 0; idx < frameCount; idx++) {
						int val = (data[offset++] & 0xff);
						frameY[idx] = (short) val;
					}
				}
				if ((flags & 0x20) != 0) {
					for (int idx = 0; idx < frameCount; idx++) {
						int val = (data[offset++] & 0xff);
						val |= (data[offset++] & 0xff) << 8;
						frameX[idx] = (short) val;
					}
					for (int idx = 0; idx < frameCount; idx++) {
						int val = (data[offset++] & 0xff);
						val |= (data[offset++] & 0xff) << 8;
						frameY[idx] = (short) val;
					}
				}
				frameWidth = new byte[frameCount];
				for (int idx = 0; idx < frameCount; idx++) {
					frameWidth[idx] = (byte) data[offset++];
				}
				frameHeight = new byte[frameCount];
				for (int idx = 0; idx < frameCount; idx++) {
					frameHeight[idx] = (byte) data[offset++];
				}
				if ((flags & 0x80) != 0) {
					frameHidden = new byte[frameCount];
					for (int idx = 0; idx < frameCount; idx++) {
						frameHidden[idx] = data[offset++];
					}
					offset += frameCount;
				}
			}
			int count;
			// Part count: every per-part array below is sized by it.
			count = (data[offset++] & 0xff);
			count += ((data[offset++] & 0xff)) << 8;
			if (count > 0) {
				frameIndex = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					frameIndex[idx] = data[offset++];
				}
				frameOffsetX = new short[count];
				for (int idx = 0; idx < count; idx++) {
					// With 16-bit offsets the short cast keeps the sign, so 0xFFFF becomes -1;
					// byte offsets are sign-extended to -128..127.
					if ((flags & 0x400) != 0) {
						int ox = (data[offset++] & 0xff);
						ox += ((data[offset++] & 0xff)) << 8;
						frameOffsetX[idx] = (short) ox;
					} else {
						frameOffsetX[idx] = data[offset++];
					}
				}
				frameOffsetY = new short[count];
				for (int idx = 0; idx < count; idx++) {
					if ((flags & 0x400) != 0) {
						int oy = (data[offset++] & 0xff);
						oy += ((data[offset++] & 0xff)) << 8;
						frameOffsetY[idx] = (short) oy;
					} else {
						frameOffsetY[idx] = data[offset++];
					}
				}
				if ((flags & 0x4000) != 0) {
					frameColor = new byte[count];
					for (int idx = 0; idx < count; idx++) {
						frameColor[idx] = data[offset++];
					}
				}
				frameAttr = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					frameAttr[idx] = data[offset++];
				}
			}
			// Group part counts; for example, counts 3, 2, 4 give groupStart 0, 3, 5.
			count = (data[offset++] & 0xff);
			count += ((data[offset++] & 0xff)) << 8;
			if (count > 0) {
				groupSlots = new byte[count];
				groupStart = new short[count];
				int off = 0;
				for (int idx = 0; idx < count; idx++) {
					groupSlots[idx] = data[offset++];
					groupStart[idx] = (short) off;
					off += groupSlots[idx] & 0xff;
				}
			}
			count = (data[offset++] & 0xff);
			count += ((data[offset++] & 0xff)) << 8;
			if (count > 0) {
				seqFrame = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					seqFrame[idx] = data[offset++];
				}
				seqDuration = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					seqDuration[idx] = data[offset++];
				}
				seqDx = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					seqDx[idx] = data[offset++];
				}
				seqDy = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					seqDy[idx] = data[offset++];
				}
				seqFlags = new byte[count];
				for (int idx = 0; idx < count; idx++) {
					seqFlags[idx] = data[offset++];
				}
			}
			// Sequence step counts, turned into seqStart offsets by the same running sum as the
			// groups.
			count = (data[offset++] & 0xff);
			count += ((data[offset++] & 0xff)) << 8;
			if (count > 0) {
				seqCount = new byte[count];
				seqStart = new short[count];
				int off = 0;
				for (int idx = 0; idx < count; idx++) {
					seqCount[idx] = data[offset++];
					seqStart[idx] = (short) off;
					off += seqCount[idx] & 0xff;
				}
			}
			packedFlags = (data[offset++] & 0xff);
			packedFlags |= (data[offset++] & 0xff) << 8;
			packedFlags |= (data[offset++] & 0xff) << 16;
			packedFlags |= (data[offset++] & 0xff) << 24;
			flags |= packedFlags;
			if ((flags & 0x1000000) != 0) {
				short compressFmt = (short) (data[offset++] & 0xff);
				compressFmt |= (short) ((data[offset++] & 0xff) << 8);
				paletteCount = (data[offset++] & 0xff);
				paletteSize = (data[offset++] & 0xff);
				// A size byte of 0 stands for 256 entries.
				if (paletteSize == 0) {
					paletteSize = 256;
				}
				// Sixteen slots are allocated, but only the first paletteCount are filled.
				paletteB = new int[16][];
				paletteA = new int[16][];
				for (int pi = 0; pi < paletteCount; pi++) {
					paletteB[pi] = new int[paletteSize];
					paletteA[pi] = new int[paletteSize];
					if (compressFmt == TJE_PALETTE_FORMAT_32BIT) {
						for (int ci = 0; ci < paletteSize; ci++) {
							int color = data[offset++] & 0xFF;
							color += (data[offset++] & 0xFF) << 8;
							color += (data[offset++] & 0xFF) << 16;
							color += (data[offset++] & 0xFF) << 24;
							// Any entry that is not fully opaque sets hasTransparency, which
							// drawRGB later receives.
							if ((color & 0xFF000000) != 0xFF000000) {
								hasTransparency = true;
							}
							paletteB[pi][ci] = color;
							paletteA[pi][ci] = color;
						}
					} else if (compressFmt == TJE_PALETTE_FORMAT_16BIT_4444) {
						for (int ci = 0; ci < paletteSize; ci++) {
							int rgb = data[offset++] & 0xFF;
							rgb += (data[offset++] & 0xFF) << 8;
							if ((rgb & 0xF000) != 0xF000) {
								hasTransparency = true;
							}
							// Each 4-bit channel is copied into both nibbles of its 8-bit channel;
							// for example, 0xF84C becomes 0xFF8844CC.
							int argb8888 =
									(rgb & 0xF000) << 16 |
									(rgb & 0xF000) << 12 |
									(rgb & 0x0F00) << 12 |
									(rgb & 0x0F00) << 8 |
									(rgb & 0x00F0) << 8 |
									(rgb & 0x00F0) << 4 |
									(rgb & 0x000F) << 4 |
									(rgb & 0x000F);
							paletteB[pi][ci] = argb8888;
							paletteA[pi][ci] = argb8888;
						}
					} else if (compressFmt == TJE_PALETTE_FORMAT_16BIT_565) {
						for(int ci = 0; ci < paletteSize; ci++) {
							int rgb = data[offset++] & 0xFF;
							rgb += (data[offset++] & 0xFF) << 8;
							int alpha = 0xFF << 24;
							// magenta marks a transparent entry
							if (rgb == 0xF81F) {
								alpha = 0x00 << 24;
								hasTransparency = true;
							}
							// Each channel is shifted to the top of its byte and its own top bits
							// fill the low bits, so full channels reach 0xFF; for example, pure
							// green 0x07E0 becomes 0xFF00FF00.
							int argb8888 = alpha |
									((rgb & 0xF800) << 8) |	(rgb & 0xE000) << 3
									| (rgb & 0x07E0) << 5  | (rgb & 0x0600) >> 1
									| (rgb & 0x001F) << 3  | (rgb & 0x001C) >> 2;
							paletteB[pi][ci] =  argb8888;
							paletteA[pi][ci] =  argb8888;
						}
					}
				}
				compressionType = (short) (data[offset++] & 0xFF);
				compressionType |= (short) ((data[offset++] & 0xFF) << 8);
				if (compressionType == TJE_COMPRESSION_INDEX_BASED_LENGTH) {
					int maxIndex = paletteSize - 1;
					bitMask = 1;
					bitShift = 0;
					// Counts the bits needed for the largest index; paletteSize 16 gives maxIndex
					// 15, four shifts, bitMask 15 and bitShift 4.
					while (maxIndex != 0) {
						maxIndex = maxIndex >> 1;
						bitMask = bitMask << 1;
						bitShift++;
					}
					bitMask -= 1;
				}
				// The first pass walks the length prefixes only to find each frame's start and the
				// total size, so pixelData is allocated once; the second pass copies the payloads
				// without their prefixes. Lengths 10 and 6 give offsets 0 and 10 and 16 bytes in
				// total.
				if (frameCount > 0) {
					rowOffsets = new int[frameCount];
					int off = 0;
					int pos = offset;
					for (int idx = 0; idx < frameCount; idx++) {
						int len = data[pos++] & 0xFF;
						len += (data[pos++] & 0xFF) << 8;
						rowOffsets[idx] = off;
						pos += len;
						off += len;
					}
					pixelData = new byte[off];
					for (int idx = 0; idx < frameCount; idx++) {
						int len = data[offset++] & 0xFF;
						len += (data[offset++] & 0xFF) << 8;
						System.arraycopy(data, offset,
								pixelData, rowOffsets[idx], len);
						offset += len;
					}
				}
			}
			if ((flags & 0x20000000) != 0) {
				// The length-prefixed image bytes are kept whole in pixelData; each palette then
				// has paletteSize*3+4 bytes followed by paletteSize+4 bytes, for example 52 + 20 =
				// 72 bytes when paletteSize is 16.
				int sdatOffset = (data[offset++] & 0xFF);
				sdatOffset += (data[offset++] & 0xFF) << 8;
				pixelData = new byte[sdatOffset];
				System.arraycopy(data, offset, pixelData, 0, sdatOffset);
				offset += sdatOffset;

				paletteCount = (data[offset++] & 0xFF);
				paletteSize = (data[offset++] & 0xFF);
				if (paletteSize == 0) {
					paletteSize = 256;
				}
				int paletteEntryBytes = (paletteSize * 3) + 4;
				int compressedPaletteBytes = paletteSize + 4;
				int totalPaletteBytes = paletteEntryBytes + compressedPaletteBytes;
				packedData = new byte[paletteCount * totalPaletteBytes];
				System.arraycopy(data, offset,
						packedData, 0, paletteCount * totalPaletteBytes);
			}
			remapTables = new short[16][];
			remapIndex = -1;
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Builds the Images for one palette. In per-frame mode, when refPalette is negative it decodes
	 * frames 0 to lastFrame (-1 means all) with currentPalette switched temporarily; otherwise it
	 * copies the Image references of refPalette. In embedded mode it writes the palette's two
	 * blocks into pixelData at offsets 41 and 41 + entry bytes + 8 and creates one Image, which
	 * drawFrameRaw slices with frameX and frameY. It needs pixelData, rowOffsets and paletteB,
	 * which clearCache drops.
	 */
	final void buildImageCache(
			final int palette, final int seq,
			final int lastFrame, final int refPalette) {
		if (frameCount == 0) {
			return;
		}
		int endFrame = (lastFrame == -1) ? (frameCount - 1) : lastFrame;
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
		}
		if ((flags & 0x1000000) != 0) {
			if (imageCache[palette] == null) {
				imageCache[palette] = new Image[frameCount];
			}
			if (refPalette >= 0) {
				for (int idx = 0; idx <= endFrame; idx++) {
					imageCache[palette][idx] = imageCache[refPalette][idx];
				}
			} else {
				int prev = currentPalette;
				currentPalette = palette;
				System.gc();
				for (int idx = 0; idx <= endFrame; idx++) {
					// Hidden and zero-sized frames keep null slots.
					if ((flags & 0x80) != 0 && frameHidden[idx] != 0) {
						continue;
					}
					int w = frameWidth[idx] & 0xFF;
					int h = frameHeight[idx] & 0xFF;
					if (w <= 0 || h <= 0) {
						continue;
					}
					// Decoded unflipped; flips of cached frames are done by drawRegion at draw
					// time.
					int[] pixels = decodeFrame(idx, 0);
					if (pixels == null) {
						continue;
					}
					// Alpha processing is asked for only when some pixel is not fully opaque.
					boolean alpha = false;
					int tot = w * h;
					for (int j = 0; j < tot; j++) {
						if ((pixels[j] & 0xFF000000) != 0xFF000000) {
							alpha = true;
							break;
						}
					}
					imageCache[palette][idx] =
							Image.createRGBImage(
							pixels, w, h, alpha
					);
				}
				System.gc();
				currentPalette = prev;
			}
		}
		if ((flags & 0x20000000) != 0) {
			try {
				if (imageCache[palette] == null) {
					imageCache[palette] = new Image[1];
				}
				final int paletteEntryBytes = (paletteSize * 3) + 4;
				final int compressedPaletteBytes = paletteSize + 4;
				final int totalPaletteBytes = paletteEntryBytes + compressedPaletteBytes;
				System.arraycopy(packedData, palette * totalPaletteBytes,
						pixelData, 41, paletteEntryBytes
				);
				System.arraycopy(packedData, (palette * totalPaletteBytes) + paletteEntryBytes,
						pixelData, 41 + paletteEntryBytes + 8,
						compressedPaletteBytes
				);
				imageCache[palette][0] = Image.createImage(pixelData, 0, pixelData.length);
			} catch (Exception e) {}
		}
		System.gc();
	}

	/**
	 * After this, frames without a cached Image decode to null and are not drawn; paletteA is
	 * kept.
	 */
	final void clearCache() {
		if ((flags & 0x20000000) != 0) {
			packedData = null;
		}
		pixelData = null;
		rowOffsets = null;
		paletteB = null;
		System.gc();
	}

	/**
	 * Starts the table as the identity, then each 4-byte record holds a 16-bit source frame and a
	 * 16-bit destination frame; bytes 05 00 09 00 make frame 5 draw as frame 9. It needs
	 * remapTables, which only a complete loadData creates, and an index from 0 to 15.
	 */
	final void loadRemap(int index, byte[] data) {
		if (data == null) {
			return;
		}
		if (remapTables[index] == null) {
			remapTables[index] = new short[frameCount];
		}
		for (short i = 0; i < frameCount; i++) {
			remapTables[index][i] = i;
		}
		int idx = 0;
		int src;
		int dst;
		while (idx < data.length) {
			src = (data[idx++] & 0xff);
			src += (data[idx++] & 0xff) << 8;
			dst = (data[idx++] & 0xff);
			dst += (data[idx++] & 0xff) << 8;
			remapTables[index][src] = (short) dst;
		}
	}

	/**
	 * The table is applied at the top of drawFrameRaw, so measurement and the redirects also see
	 * the substituted frame.
	 */
	final void setRemapIndex(int index) {
		remapIndex = index;
	}

	final int getSeqDuration(int seq, int local) {
		return seqDuration[seqStart[seq] + local] & 0xFF;
	}

	/**
	 * Reduces the time to one loop of the sequence, then subtracts step durations until the
	 * remainder falls below zero. With durations 3, 2, 4 (total 9) and time 13, the remainder 4
	 * becomes 1 and then -1, so step 1 is returned. The total duration must be nonzero because it
	 * is used as a modulus.
	 */
	final int frameAtTime(int seq, long timeTicks) {
		int idx = 0;
		int totalTicks = 0;
		for (int i = 0; i < getSeqLength(seq); i++) {
			totalTicks += getSeqDuration(seq, i);
		}
		long remaining = timeTicks % totalTicks;
		while (remaining >= 0 && idx < getSeqLength(seq)) {
			remaining -= getSeqDuration(seq, idx);
			idx++;
		}
		return idx - 1;
	}

	final int getSeqLength(int seq) {
		return seqCount[seq] & 0xFF;
	}

	/**
	 * Measures the group's parts drawn at the origin and returns the extent of their boxes; the
	 * text code uses this for glyph groups.
	 */
	final int getWidth(int seq) {
		int[] bounds = new int[4];
		measureBoundsScaled(bounds, seq, 0, 0, 0);
		return bounds[2] - bounds[0];
	}

	final int getHeight(int seq) {
		int[] bounds = new int[4];
		measureBoundsScaled(bounds, seq, 0, 0, 0);
		return bounds[3] - bounds[1];
	}

	final int getSeqFirstFrame(int seq, int local) {
		return seqFrame[seqStart[seq]] & 0xFF;
	}

	final void measureBounds(int[] out, int seq, int local,
			int x, int y, int mirror) {
		// Sentinels are chosen so the first frame box replaces them; if no frame has a size, out
		// keeps min greater than max.
		boundsMinX = 0x19000;
		boundsMinY = 0x19000;
		boundsMaxX = -0x19000;
		boundsMaxY = -0x19000;
		drawMode = DRAWMODE_MEASURE;
		drawSequenceFrame(seq, local, x, y, mirror);
		drawMode = 0;
		out[0] = boundsMinX;
		out[1] = boundsMinY;
		out[2] = boundsMaxX;
		out[3] = boundsMaxY;
	}

	final void measureBoundsScaled(int[] out, int seq,
			int x, int y, int mirror) {
		// Same procedure as measureBounds but over a whole group, with wider sentinels.
		boundsMinX = 0x1900000;
		boundsMinY = 0x1900000;
		boundsMaxX = -0x1900000;
		boundsMaxY = -0x1900000;
		drawMode = DRAWMODE_MEASURE;
		drawSequence(seq, x, y, mirror);
		drawMode = 0;
		out[0] = boundsMinX;
		out[1] = boundsMinY;
		out[2] = boundsMaxX;
		out[3] = boundsMaxY;
	}

	final void measureBoundsMirrored(int[] out, int seq,
			int local, int x, int y, int mirror) {
		boundsMinX = 0x19000;
		boundsMinY = 0x19000;
		boundsMaxX = -0x19000;
		boundsMaxY = -0x19000;
		drawMode = DRAWMODE_MEASURE;
		drawFrameAt(seq, local, x, y, mirror);
		drawMode = 0;
		out[0] = boundsMinX;
		out[1] = boundsMinY;
		out[2] = boundsMaxX;
		out[3] = boundsMaxY;
	}

	final void measureBoundsRaw(int[] out, int frame,
			int x, int y, int mirror) {
		boundsMinX = 0x19000;
		boundsMinY = 0x19000;
		boundsMaxX = -0x19000;
		boundsMaxY = -0x19000;
		drawMode = DRAWMODE_MEASURE;
		drawFrameRaw(frame, x, y, mirror);
		drawMode = 0;
		out[0] = boundsMinX;
		out[1] = boundsMinY;
		out[2] = boundsMaxX;
		out[3] = boundsMaxY;
	}

	final int getTotalDuration(int seq) {
		int total = 0;
		for (int i = 0; i < getSeqLength(seq); i++) {
			total += getSeqDuration(seq, i);
		}
		return total;
	}

	static void setGraphics(Graphics g) {
		savedGraphics = graphics;
		graphics = g;
	}

	static void restoreGraphics() {
		graphics = savedGraphics;
	}

	/**
	 * The step's frame byte, plus bits 0xC0 of its flags shifted up, selects a group. The step's
	 * dx and dy are added, or subtracted under the mirror bits, and the low nibble of the flags is
	 * XORed into mirror, so a step flip and a caller flip cancel each other.
	 */
	final void drawSequenceFrame(int seq, int local,
			int x, int y, int mirror) {
		int gi = seqStart[seq] + local;
		int idx = seqFrame[gi] & 0xFF;
		idx |= ((seqFlags[gi] & 0xC0) << 2);
		int px;
		int py;
		if ((mirror & 4) != 0) {
			if ((mirror & 1) != 0) {
				px = x - seqDx[gi];
			} else {
				px = x + seqDx[gi];
			}
			if ((mirror & 2) != 0) {
				py = y - seqDy[gi];
			} else {
				py = y + seqDy[gi];
			}
		} else {
			if ((mirror & 1) != 0) {
				px = x - seqDx[gi];
			} else {
				px = x + seqDx[gi];
			}
			if ((mirror & 2) != 0) {
				py = y - seqDy[gi];
			} else {
				py = y + seqDy[gi];
			}
		}
		drawSequence(idx, px, py, mirror ^ (seqFlags[gi] & 0x0F));
	}

	/**
	 * Parts are drawn in table order, so later parts cover earlier ones.
	 */
	final void drawSequence(int seq, int x, int y, int mirror) {
		int len = groupSlots[seq] & 0xff;
		for (int i = 0; i < len; i++) {
			drawFrameAt(seq, i, x, y, mirror);
		}
	}

	/**
	 * Places one part of a group. A nested group (attribute 0x10) only negates its offset when
	 * mirrored. A plain frame also subtracts its size, so the box lands on the mirrored side:
	 * offset 4 and width 10 at x = 100 mirrored gives px = 86, covering 86 to 96, the reflection
	 * of 104 to 114.
	 */
	private void drawFrameAt(int grp, int local,
			int x, int y, int mirror) {
		int gi = groupStart[grp] + local;
		int fattr = frameAttr[gi] & 0xFF;
		int idx = frameIndex[gi] & 0xFF;
		idx |= ((fattr & 0xC0) << 2);
		if ((flags & 0x4000) != 0) {
			currentPalette = frameColor[gi] & 0xFF;
		}
		int px, py;
		if ((mirror & 4) != 0) {
			// rotated: the offsets swap axes
			if ((fattr & 0x10) != 0) {
				if ((mirror & 1) != 0) {
					py = y - frameOffsetX[gi];
				} else {
					py = y + frameOffsetX[gi];
				}
				if ((mirror & 2) != 0) {
					px = x - frameOffsetY[gi];
				} else {
					px = x + frameOffsetY[gi];
				}
			} else {
				if ((mirror & 1) != 0) {
					py = y - (frameOffsetX[gi] + (frameWidth[idx] & 0xFF));
				} else {
					py = y + frameOffsetX[gi];
				}
				if ((mirror & 2) != 0) {
					px = x - (frameOffsetY[gi] + (frameHeight[idx] & 0xFF));
				} else {
					px = x + frameOffsetY[gi];
				}
			}
		} else {
			if ((fattr & 0x10) != 0) {
				if ((mirror & 1) != 0) {
					px = x - frameOffsetX[gi];
				} else {
					px = x + frameOffsetX[gi];
				}
				if ((mirror & 2) != 0) {
					py = y - frameOffsetY[gi];
				} else {
					py = y + frameOffsetY[gi];
				}
			} else {
				if ((mirror & 1) != 0) {
					px = x - (frameOffsetX[gi] + (frameWidth[idx] & 0xFF));
				} else {
					px = x + frameOffsetX[gi];
				}
				if ((mirror & 2) != 0) {
					py = y - (frameOffsetY[gi] + (frameHeight[idx] & 0xFF));
				} else {
					py = y + frameOffsetY[gi];
				}
			}
		}
		if ((fattr & 0x10) != 0) {
			drawSequence(idx, px, py, mirror ^ (fattr & 0x0F));
		} else {
			drawFrameRaw(idx, px, py, mirror ^ (fattr & 0x0F));
		}
	}

	/**
	 * Draws every part at the same point, without offsets. Attribute 0x04 swaps the x and y mirror
	 * bits (mirror 1 becomes 2); mirror is reassigned, so the swap carries over to the following
	 * parts.
	 */
	final void drawSequenceMirror(int seq, int x, int y, int mirror) {
		int len = groupSlots[seq] & 0xff;
		for (int i = 0; i < len; i++) {
			int gi = groupStart[seq] + i;
			int fattr = frameAttr[gi] & 0xFF;
			int idx = frameIndex[gi] & 0xFF;
			idx |= ((fattr & 0xC0) << 2);
			if ((fattr & 0x04) != 0) {
				mirror = (mirror & ~3) |
						((mirror & 1) << 1) | ((mirror & 2) >> 1);
			}
			drawFrameRaw(idx, x, y, mirror ^ (fattr & 0x0F));
		}
	}

	/**
	 * Steps run in order: remap, empty-size check, bounds in measure mode, renderer redirects,
	 * hidden check, clip rejection, then drawing from the atlas, a cached Image or a fresh decode.
	 */
	final void drawFrameRaw(int frame, int x, int y, int mirror) {
		if (remapIndex >= 0 && remapTables[remapIndex] != null) {
			frame = remapTables[remapIndex][frame];
		}
		int w = frameWidth[frame] & 0xFF;
		int h = frameHeight[frame] & 0xFF;
		if (w <= 0 || h <= 0) {
			return;
		}
		// Measurement returns here, so hidden frames and redirected frames are measured with this
		// instance's sizes.
		if (drawMode == DRAWMODE_MEASURE) {
			if (x < boundsMinX) {
				boundsMinX = x;
			}
			if (y < boundsMinY) {
				boundsMinY = y;
			}
			if (x + w > boundsMaxX) {
				boundsMaxX = x + w;
			}
			if (y + h > boundsMaxY) {
				boundsMaxY = y + h;
			}
			return;
		}
		// Frames 0 to 11 and 20 to 24 go to the EFFECT renderer under the same number. The static
		// flag is cleared during that call so the other renderer draws the frame itself instead of
		// redirecting again.
		if (redirectEnabled && shadowEnabled
				&& (frame < SHADOW_FRAME_OFFSET || (20 <= frame && frame <= 24))) {
			redirectEnabled = false;
			GameEngine.frameRenderers[EFFECT].drawFrameRaw(frame, x, y, mirror);
			redirectEnabled = true;
			return;
		}
		// shadowLevel 2 gives blinkCycle 4, so frames 12 to 16 are redirected while the tick
		// counter mod 8 is 4 to 7, and are drawn normally the rest of the time.
		int blinkCycle = (5 > shadowLevel)?shadowLevel:5;
		blinkCycle = 6 - blinkCycle;
		int lvl = (shadowLevel>0)?shadowLevel:-shadowLevel;
		if (redirectEnabled
				&& lvl > 0
				&& ((GameEngine.tickCounter % (blinkCycle << 1)) >= blinkCycle)
				&& frame >= SHADOW_FRAME_OFFSET && frame < 17
				) {
			redirectEnabled = false;
			GameEngine.frameRenderers[TRANS_MODE_BLEND].drawFrameRaw(
					frame - SHADOW_FRAME_OFFSET, x, y, mirror);
			redirectEnabled = true;
			return;
		}
		// With both flags set, frames 0 to 6 are drawn by renderer 28, and overlayEnabled is
		// cleared during that call in the same way as above.
		if (overlayEnabled && shadowEnabled && frame < 7) {
			overlayEnabled = false;
			GameEngine.frameRenderers[28].drawFrameRaw(frame, x, y, mirror);
			overlayEnabled = true;
			return;
		}
		if ((flags & 0x80) != 0 && frameHidden[frame] != 0) {
			return;
		}
		if (drawMode == 0) {
			int cx = graphics.getClipX();
			int cy = graphics.getClipY();
			int cw = graphics.getClipWidth();
			int ch = graphics.getClipHeight();
			// Only boxes lying entirely outside the clip are skipped; a box whose edge touches the
			// clip still goes on to be drawn.
			if (x + w < cx || y + h < cy || x >= cx + cw || y >= cy + ch) {
				return;
			}
		}
		if ((flags & 0x20000000) != 0) {
			if (imageCache == null || imageCache[currentPalette] == null) {
				buildImageCache(
						currentPalette, 0,
						0, 0
				);
			}
			// In embedded mode every frame is a rectangle of one atlas Image, and the mirror bits
			// are translated through transformMap.
			Image img = imageCache[currentPalette][0];
			switch (drawMode) {
			case 0:
				graphics.drawRegion(img,
						frameX[frame] & 0xFFFF,
						frameY[frame] & 0xFFFF,
						w, h, transformMap[mirror & 7],
						x, y, 0);
				break;
			}
			return;
		} else if ((flags & 0x1000000) != 0) {
			Image img = null;
			if (imageCache != null && imageCache[currentPalette] != null) {
				img = imageCache[currentPalette][frame];
			}
			if (img == null) {
				// Without a cached Image the flips must be done in software, because drawRGB has
				// no transform argument.
				int[] pixels = decodeFrame(frame, mirror);
				if (pixels == null) {
					return;
				}
				int[] src = pixels;
				int idx = 0;
				if ((mirror & 4) != 0) {
					if (w * h > bufferSize) {
						bufferSize = w * h;
					}
					if (rowBuffer == null) {
						rowBuffer = new int[bufferSize];
					} else if (bufferSize > rowBuffer.length) {
						rowBuffer = new int[bufferSize];
					}
					// Each case reads src[a*h + b], treating the decoded data as w runs of h
					// pixels, and writes h rows of w; case 6 is a plain transpose.
					switch (mirror & 7) {
					case 4:
						for (int i = 0; i < h; i++) {
							for (int j = 0; j < w; j++) {
								rowBuffer[idx++] = src[(w - 1 - j) * h + i];
							}
						}
						break;
					case 5:
						for (int i = 0; i < h; i++) {
							for (int j = 0; j < w; j++) {
								rowBuffer[idx++] =
										src[(w - 1 - j) * h + (h - 1 - i)];
							}
						}
						break;
					case 6:
						for (int i = 0; i < h; i++) {
							for (int j = 0; j < w; j++) {
								rowBuffer[idx++] = src[j * h + i];
							}
						}
						break;
					case 7:
						for (int i = 0; i < h; i++) {
							for (int j = 0; j < w; j++) {
								rowBuffer[idx++] = src[j * h + (h - 1 - i)];
							}
						}
						break;
					default:
						break;
					}
					src = rowBuffer;
				} else {
					// These flips work in place on the shared decode buffer. Case 1 reverses each
					// row, case 2 swaps rows top to bottom, and case 3 swaps row i with row h-1-i
					// in reversed pixel order (an odd height's middle row is reversed in itself).
					switch (mirror & 3) {
					case FLIP_X:
						for (int i = 0; i < h; i++) {
							idx = (i + 1) * w;
							int k = i * w;
							for (int j = 0; j < w / 2; j++) {
								--idx;
								int tmp = src[idx];
								src[idx] = src[k];
								src[k] = tmp;
								k++;
							}
						}
						break;
					case FLIP_Y:
						for (int i = 0; i < h / 2; i++) {
							idx = (h - i - 1) * w - 1;
							int k = i * w;
							for (int j = 0; j < w; j++) {
								++idx;
								int tmp = src[idx];
								src[idx] = src[k];
								src[k] = tmp;
								k++;
							}
						}
						break;
					case FLIP_XY:
						for (int i = 0; i < (h + 1) / 2; i++) {
							idx = (h - i) * w;
							int k = i * w;
							for (int j = 0; j < w && k < idx - 1; j++) {
								--idx;
								int tmp = src[idx];
								src[idx] = src[k];
								src[k] = tmp;
								k++;
							}
						}
						break;
					default:
						break;
					}
					src = pixels;
				}
				pixels = src;
				int dstW = w;
				int dstH = h;
				int srcX = 0;
				int srcY = 0;
				// Only the left and top edges are clipped here. For x = -3 and w = 10, seven
				// columns are drawn starting at source column 3 while the scan length stays w.
				if (x < 0) {
					dstW += x;
					srcX = -x;
					x = 0;
				}
				if (y < 0) {
					dstH += y;
					srcY = -y;
					y = 0;
				}
				if (dstW <= 0 || dstH <= 0) {
					return;
				}
				graphics.drawRGB(pixels,
						srcY * w + srcX,
						w, x, y, dstW, dstH, hasTransparency);
				return;
			} else {
				switch (drawMode) {
				case 0:
					// An unflipped cached frame needs no transform, so it is drawn with drawImage.
					if ((mirror & 7) == 0) {
						graphics.drawImage(img, x, y, 0);
					} else {
						graphics.drawRegion(img, 0, 0, w, h,
								transformMap[mirror & 7],
								x, y, 0);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Expands the frame's compressed bytes through paletteB[currentPalette] into w*h ARGB pixels,
	 * row by row. It returns the shared pixelBuffer, which stays valid only until the next decode,
	 * or null when the sources were released or the palette is missing.
	 */
	private int[] decodeFrame(int frame, int mirror) {
		if (pixelData == null || rowOffsets == null) {
			return null;
		}
		int w = frameWidth[frame] & 0xFF;
		int h = frameHeight[frame] & 0xFF;
		byte[] src = pixelData;
		int pos = rowOffsets[frame];
		int idx = 0;
		int len = w * h;
		int[] dst = pixelBuffer;
		int[] pal = paletteB[currentPalette];
		if (pal == null) {
			return null;
		}
		// runLength-- >= 0 writes runLength + 1 pixels; with bitShift 4, byte 0x35 gives color 5
		// for four pixels.
		if (compressionType == TJE_COMPRESSION_INDEX_BASED_LENGTH) {
			while (idx < len) {
				int index = src[pos++] & 0xff;
				int sameRun = index & bitMask;
				int color = pal[sameRun];
				int runLength = (index >> bitShift);
				while (runLength-- >= 0) {
					dst[idx++] = color;
				}
			}
		} else if (compressionType == TJE_COMPRESSION_PLAIN) {
			// A byte above 0x7F holds a count (byte - 0x80) and the next byte is the index, so
			// 0x83 0x07 gives three pixels of color 7; smaller bytes are direct indices, which
			// limits them to 0..127.
			while (idx < len) {
				int index = src[pos++] & 0xff;
				if (index > 0x7f) {
					int color = pal[src[pos++] & 0xff];
					index -= 0x80;
					while (index-- > 0) {
						dst[idx++] = color;
					}
				} else {
					dst[idx++] = pal[index];
				}
			}
		} else if (compressionType == TJE_COMPRESSION_ACCUMULATIVE) {
			// A byte above 0x7F is followed by (byte - 0x80) literal indices; otherwise the byte
			// is a count followed by one index. So 0x05 0x02 gives five pixels of color 2, and
			// 0x82 0x01 0x04 gives colors 1 and 4.
			while (idx < len) {
				int index = src[pos++] & 0xff;
				int runLength;
				if (index > 0x7f) {
					runLength = (index - 0x80);
					while (runLength-- > 0) {
						dst[idx++] = pal[src[pos++] & 0xff];
					}
				} else {
					int color = pal[src[pos++] & 0xff];
					runLength = index;
					while (runLength-- > 0) {
						dst[idx++] = color;
					}
				}
			}
		} else if (compressionType == TJE_COMPRESSION_BIT4) {
			while (idx < len) {
				// Two pixels per byte, high nibble first.
				dst[idx++] = pal[(src[pos] >> 4) & 0xf];
				dst[idx++] = pal[src[pos] & 0xf];
				pos++;
			}
		} else if (compressionType == TJE_COMPRESSION_BIT3) {
			// eight 3-bit indices are packed into three bytes
			while (idx < len) {
				dst[idx++] = pal[(src[pos] >> 5) & 0x7];
				dst[idx++] = pal[(src[pos] >> 2) & 0x7];
				if (idx >= len) {
					break;
				}
				// The third index takes the low two bits of the first byte and the top bit of the
				// second; the sixth takes the low bit of the second byte and the top two bits of
				// the third. The checks after pixels two and five stop before another byte is
				// read.
				dst[idx++] = pal[((src[pos] << 1) & 0x6) | ((src[++pos] >> 7) & 0x1)];
				dst[idx++] = pal[(src[pos] >> 4) & 0x7];
				dst[idx++] = pal[(src[pos] >> 1) & 0x7];
				if (idx >= len) {
					break;
				}
				dst[idx++] = pal[((src[pos] << 2) & 0x4) | ((src[++pos] >> 6) & 0x3)];
				dst[idx++] = pal[(src[pos] >> 3) & 0x7];
				dst[idx++] = pal[(src[pos] & 0x7)];
				++pos;
			}
		} else if (compressionType == TJE_COMPRESSION_BIT2) {
			while (idx < len) {
				// Four pixels per byte, most significant pair first; the 1-bit branch below takes
				// eight per byte, most significant bit first.
				dst[idx++] = pal[(src[pos] >> 6) & 0x3];
				dst[idx++] = pal[(src[pos] >> 4) & 0x3];
				dst[idx++] = pal[(src[pos] >> 2) & 0x3];
				dst[idx++] = pal[src[pos] & 0x3];
				pos++;
			}
		} else if (compressionType == TJE_COMPRESSION_BIT1) {
			while (idx < len) {
				dst[idx++] = pal[(src[pos] >> 7) & 0x1];
				dst[idx++] = pal[(src[pos] >> 6) & 0x1];
				dst[idx++] = pal[(src[pos] >> 5) & 0x1];
				dst[idx++] = pal[(src[pos] >> 4) & 0x1];
				dst[idx++] = pal[(src[pos] >> 3) & 0x1];
				dst[idx++] = pal[(src[pos] >> 2) & 0x1];
				dst[idx++] = pal[(src[pos] >> 1) & 0x1];
				dst[idx++] = pal[src[pos] & 0x1];
				pos++;
			}
		} else if (compressionType == TJE_COMPRESSION_ASCII) {
			while (idx < len) {
				// One full byte per pixel, indexing up to 256 entries.
				dst[idx++] = pal[src[pos++] & 0xFF];
			}
		}
		return dst;
	}

	final void setLineGap(int gap) {
		lineGap = gap;
	}

	final int getFontHeight() {
		return fontHeight;
	}

	/**
	 * Measures with the system font and fills the shared lineBreaks with (end index, width) pairs,
	 * breaking wherever a line would exceed lineWidth. count starts at 1 so that the pairs begin
	 * at entry 1.
	 */
	final short[] wrapText(String text, int lineWidth, int totalWidth) {
		int len = text.length();
		short lineW = 0;
		short count = 1;
		short spaceW = 0;
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\t') {
				lineBreaks[count++] = (short) i;
				lineBreaks[count++] = lineW;
				lineW = 0;
				spaceW = 0;
				// After a tab ends the line, padding pairs are added; with tabStop 2 and one line
				// so far, tabs is 1, so one padding pair is added.
				if (c == '\t') {
					int tabs = (count - 1) / 2;
					while (tabs % tabStop != 0) {
						lineBreaks[count++] = (short) i;
						lineBreaks[count++] = -1;
						tabs++;
					}
				}
			} else {
				// Code 1 skips its argument character and takes no width; code 2 measures the
				// following character as an ordinary glyph; other codes below 0x20 take no width.
				if (c < 0x20 && c > 0) {
					if (c == TJE_CMD_PALETTE) {
						i++;
						continue;
					} else if (c == TJE_CMD_COLOR) {
						i++;
						c = text.charAt(i);
						lineW += font.charWidth(c);
						spaceW = 0;
					} else {
						continue;
					}
				} else {
					lineW += font.charWidth(c);
					spaceW = 0;
				}
				// spaceW is reset before each character, so here it holds the width of the
				// character just added.
				spaceW += font.charWidth(c);
				if (lineW > lineWidth) {

					// The break goes before the overflowing character, and the loop re-reads that
					// character on the new line. With limit 20 and characters 8 wide, the third
					// character makes 24, so the pair (2, 16) is stored. One of the listed marks
					// moves the break back one more character.
					i = i - 1;
					// do not start a line with closing punctuation
					if (text.charAt(i + 1) == 0x3002
							|| text.charAt(i + 1) == 0xFF1F
							|| text.charAt(i + 1) == 0xFF01
							|| text.charAt(i + 1) == 0xFF0C
							|| text.charAt(i + 1) == 0xFF1A
							) {
						i = i - 1;
					}
					lineBreaks[count++] = (short) (i + 1);
					lineBreaks[count++] = (short) (lineW - spaceW);
					lineW = 0;
				}
			}
		}
		// A last line that has any width ends at the text length.
		if (lineW != 0) {
			lineBreaks[count++] = (short) len;
			lineBreaks[count++] = lineW;
		}
		lineBreaks[0] = (short) (count / 2);
		return lineBreaks;
	}

	/**
	 * Draws numLines lines from startLine, using map or the shared table when map is null. Line
	 * k's slice runs from the end index of pair k-1 (or 0 for the first line) to its own end
	 * index, and a leading newline is skipped. numLines below zero or past the last line is
	 * clamped to the remaining lines.
	 */
	final void drawWrappedLines(String text, short[] map, int x, int y,
			int startLine, int numLines, int align) {
		if (map == null) {
			map = lineBreaks;
		}
		short lineCount = map[0];
		if (numLines < 0 || numLines > (lineCount - startLine)) {
			numLines = lineCount - startLine;
		}
		int ls = (fontHeight + lineGap);
		if ((align & Graphics.BOTTOM) != 0) {
			// Shifts the block up so its last line sits at y; with fontHeight 18, gap 2 and three
			// lines, y moves up by 40.
			y -= (numLines - 1) * ls;
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= (numLines - 1) * ls >> 1;
		}
		savedPalette = currentPalette;
		for (int line = 0; line < numLines; line++) {
			try {
				rangeStart = startLine > 0 ? map[((startLine - 1) << 1) + 1] : 0;
				rangeEnd = map[(startLine << 1) + 1];
				if (text.charAt(rangeStart) == '\n') {
					rangeStart++;
				}
				int lx = x;
				int ly = y + line * ls;
				if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
					if ((align & Graphics.RIGHT) != 0) {
						lx -= map[(startLine + 1) << 1];
					} else if ((align & Graphics.HCENTER) != 0) {
						lx -= (map[(startLine + 1) << 1] >> 1);
					}
					if ((align & Graphics.BOTTOM) != 0) {
						// The vertical adjustment for each line uses the measured height of this
						// renderer's group 1.
						ly -= getHeight(1);
					} else if ((align & Graphics.VCENTER) != 0) {
						ly -= (getHeight(1) >> 1);
					}
				}
				// With textBatch false the line drawer leaves the palette alone, so a palette
				// change made in one line carries into the following lines until it is restored
				// below.
				textBatch = false;
				drawTextOutlined(text, lx, ly, 0);
			} catch (Exception e) {
			}
			startLine++;
		}
		rangeStart = -1;
		rangeEnd = -1;
		currentPalette = savedPalette;
	}

	/**
	 * Sums system-font widths over the current range. Newlines start a new line and add lineGap +
	 * fontHeight to textHeight. A space in the range's last position is not counted, and one space
	 * width is taken off a nonzero result.
	 */
	final void measureText(String text) {
		textWidth = 0;
		textHeight = fontHeight;
		int lineW = 0;
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == 0x20) {
				if (i < end - 1) {
					lineW += font.charWidth(' ');
				}
			} else if (c == 0xa) {
				if (lineW > textWidth) {
					textWidth = lineW;
				}
				lineW = 0;
				textHeight += lineGap + fontHeight;
			} else {
				if (c < 0x20) {
					if (c == TJE_CMD_PALETTE) {
						i++;
						continue;
					} else if (c == TJE_CMD_COLOR) {
						i++;
						c = text.charAt(i);
					} else {
						continue;
					}
				}
				lineW += font.charWidth(c);
			}
		}
		if (lineW > textWidth) {
			textWidth = lineW;
		}
		if (textWidth > 0) {
			textWidth -= font.charWidth(' ');
		}
	}

	/**
	 * Glyph-based drawing: the low byte of each character goes through charIndex to a group drawn
	 * with drawSequence. Each advance is that group's width plus its first part's x offset plus
	 * group 0's first x offset, which acts as spacing. Group 0 is used for spaces and unmapped
	 * characters. baseY removes group 0's first y offset, so glyph tops line up with y.
	 */
	final void drawTextLinesAligned(final String text, int x, int y,
			int align, final int outline) {
		boolean batch = textBatch;
		textBatch = true;
		int baseY = y - frameOffsetY[groupStart[0]];
		if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			textWidth = 0;
			textHeight = getHeight(0);
			int lineW = 0;
			int start = rangeStart >= 0 ? rangeStart : 0;
			int end = rangeEnd >= 0 ? rangeEnd : text.length();
			for (int i = start; i < end; i++) {
				// Only the low eight bits are used, so characters above 0xFF share glyphs with
				// lower ones.
				int c = text.charAt(i) & 0xFF;
				int fi;
				if (c > 0x20) {
					fi = charIndex[c] & 0xFF;
				} else if (c == 0x20) {
					if (i < end - 1) {
						lineW += getWidth(0) + frameOffsetX[groupStart[0]];
					}
					continue;
				} else if (c == 0xa) {
					if (lineW > textWidth) {
						textWidth = lineW;
					}
					lineW = 0;
					textHeight += lineGap + getHeight(0);
					continue;
				} else {
					if (c == TJE_CMD_PALETTE) {
						i++;
						continue;
					} else if (c == TJE_CMD_COLOR) {
						i++;
						c = text.charAt(i) & 0xFF;
						fi = c;
					} else {
						continue;
					}
				}
				if (fi == 0) {
					lineW += getWidth(0) + frameOffsetX[groupStart[0]];
				} else {
					lineW += getWidth(fi) + frameOffsetX[groupStart[fi]]
							+ frameOffsetX[groupStart[0]];
				}
			}
			if (lineW > textWidth) {
				textWidth = lineW;
			}
			if (textWidth > 0) {
				// The spacing added after the last glyph is removed so alignment uses the visible
				// width.
				textWidth -= frameOffsetX[groupStart[0]];
			}
			if ((align & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if ((align & Graphics.HCENTER) != 0) {
				x -= textWidth >> 1;
			}
			if ((align & Graphics.BOTTOM) != 0) {
				baseY -= textHeight;
			} else if ((align & Graphics.VCENTER) != 0) {
				baseY -= textHeight >> 1;
			}
		}
		int cx = x;
		int cy = baseY;
		if (batch) {
			savedPalette = currentPalette;
		}
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for (int i = start; i < end; i++) {
			int c = text.charAt(i) & 0xFF;
			int fi;
			if (c > 0x20) {
				fi = charIndex[c] & 0xFF;
			} else if (c == 0x20) {
				cx += getWidth(0) + frameOffsetX[groupStart[0]];
				continue;
			} else if (c == 0xa) {
				cx = x;
				cy += lineGap + getHeight(0);
				continue;
			} else {
				if (c == TJE_CMD_PALETTE) {
					i++;
					// The argument's low byte selects a palette; 255 restores the palette saved at
					// entry, and values of paletteCount or more are ignored.
					int layer = text.charAt(i) & 0xFF;
					if (layer == 255) {
						currentPalette = savedPalette;
					} else if (layer < paletteCount) {
						currentPalette = layer;
					}
					continue;
				} else if (c == TJE_CMD_COLOR) {
					i++;
					c = text.charAt(i) & 0xFF;
					fi = c;
				} else {
					continue;
				}
			}
			drawSequence(fi, cx, cy, 0);
			if (fi == 0) {
				cx += getWidth(0) + frameOffsetX[groupStart[0]];
			} else {
				cx += getWidth(fi) + frameOffsetX[groupStart[fi]]
						+ frameOffsetX[groupStart[0]];
			}
		}
		if (batch) {
			currentPalette = savedPalette;
		}
		getHeight(0);
	}

	/**
	 * Draws each character of the range in black at the four one-pixel neighbours, then on top in
	 * a color picked by currentPalette: 0 yellow, 1 white, 2 green, 3 red. Any other palette
	 * leaves the color at black. Control codes are handled as in the glyph drawer.
	 */
	final void drawTextOutlined(final String text, int x, int y, int align) {
		graphics.setFont(font);
		boolean batch = textBatch;
		textBatch = true;
		if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
			measureText(text);
			if ((align & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if ((align & Graphics.HCENTER) != 0) {
				x -= textWidth >> 1;
			}
			if ((align & Graphics.BOTTOM) != 0) {
				y -= textHeight;
			} else if ((align & Graphics.VCENTER) != 0) {
				y -= textHeight >> 1;
			}
		}
		int cx = x;
		int cy = y;
		if (batch) {
			savedPalette = currentPalette;
		}
		int start = rangeStart >= 0 ? rangeStart : 0;
		int end = rangeEnd >= 0 ? rangeEnd : text.length();
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c <= 0x20) {
				if (c == 0x20) {
					cx += font.charWidth(' ');
					continue;
				} else if (c == 0xa) {
					cx = x;
					cy += lineGap + fontHeight;
					continue;
				} else if (c == TJE_CMD_PALETTE) {
					i++;
					int layer = text.charAt(i) & 0xFF;
					if (layer == 255) {
						currentPalette = savedPalette;
					} else if (layer < paletteCount) {
						currentPalette = layer;
					}
					continue;
				} else if (c == TJE_CMD_COLOR) {
					i++;
					c = text.charAt(i);
				} else {
					continue;
				}
			}
			graphics.setColor(0);
			graphics.drawChar(c, cx + 1, cy, 0);
			graphics.drawChar(c, cx - 1, cy, 0);
			graphics.drawChar(c, cx, cy + 1, 0);
			graphics.drawChar(c, cx, cy - 1, 0);
			if (currentPalette == 0) {
				graphics.setColor(0xffff00);
			} else if (currentPalette == 1) {
				graphics.setColor(0xffffff);
			} else if (currentPalette == 2) {
				graphics.setColor(0x00ff00);
			} else if (currentPalette == 3) {
				graphics.setColor(0xff0000);
			}
			graphics.drawChar(c, cx, cy, 0);
			cx += font.charWidth(c);
		}
		if (batch) {
			currentPalette = savedPalette;
		}
	}

	/**
	 * Word-wraps with glyph advances and breaks only at spaces, writing the same pairs as wrapText
	 * into lineBreaks. It then draws at most 50 lines through drawTextLinesAligned, slicing them
	 * the same way as drawWrappedLines, and returns 0.
	 */
	final int layoutText(final String text, int x, int y,
			final int align, final int width, final boolean zoom,
			final int textWidth) {
		int outline = 0;
		int maxLines = 50;
		int firstLine = 0;

		// word-wrap using the bitmap glyph widths
		int textLength = text.length();
		short lineW = 0;
		short lines = 1;
		short lineStart = 0;
		short spaceW = 0;
		boolean canBreak = false;
		for (int i = 0; i < textLength; i++) {
			int ch = text.charAt(i) & 0xFF;
			if (ch == 0x20) {
				lineW += getWidth(0) + frameOffsetX[groupStart[0]];
				lineStart = (short) i;
				spaceW = 0;
				canBreak = true;
				// When a space overflows the line, the widths of the run of spaces ending there
				// are removed, the scan skips forward past the spaces, and the next line starts at
				// the first non-space.
				if (lineW > width) {
					canBreak = false;
					int k = lineStart;
					while (k >= 0 && (text.charAt(k) & 0xFF) == 0x20) {
						k--;
						lineW -= getWidth(0) + frameOffsetX[groupStart[0]];
					}
					while (lineStart < textLength
							&& (text.charAt(lineStart) & 0xFF) == 0x20) {
						lineStart++;
					}
					i = --lineStart;
					lineBreaks[lines++] = (short) (lineStart + 1);
					lineBreaks[lines++] = lineW;
					lineW = 0;
				}
			} else if (ch != 0xa && ch != '\t') {
				int fi;
				if (ch < 0x20) {
					if (ch == TJE_CMD_PALETTE) {
						i++;
						continue;
					} else if (ch != TJE_CMD_COLOR) {
						continue;
					}
					i++;
					fi = text.charAt(i) & 0xFF;
				} else {
					fi = charIndex[ch] & 0xFF;
				}
				// Glyph indices outside the group table fall back to group 0.
				if (fi >= groupSlots.length) {
					fi = 0;
				}
				int advance;
				if (fi == 0) {
					advance = getWidth(0) + frameOffsetX[groupStart[0]];
				} else {
					advance = getWidth(fi) + frameOffsetX[groupStart[fi]]
							+ frameOffsetX[groupStart[0]];
				}
				spaceW += advance;
				lineW += advance;
				// A word that overflows breaks only if a space came before it on this line. The
				// stored width drops the partial word (spaceW, reset at each space), and i returns
				// to that space so the word is measured again on the next line. A word with no
				// earlier space stays on its line even if it is too long.
				if (lineW > width && canBreak) {
					canBreak = false;
					int k = lineStart;
					while (k >= 0 && (text.charAt(k) & 0xFF) == 0x20) {
						k--;
						lineW -= getWidth(0) + frameOffsetX[groupStart[0]];
					}
					lineBreaks[lines++] = (short) (lineStart + 1);
					lineBreaks[lines++] = (short) (lineW - spaceW);
					lineW = 0;
					i = lineStart;
				}
			} else {
				// Newlines and tabs end the line exactly as in wrapText, including the tab padding
				// pairs.
				lineBreaks[lines++] = (short) i;
				lineBreaks[lines++] = lineW;
				lineW = 0;
				spaceW = 0;
				if (ch == '\t') {
					int tabs = (lines - 1) / 2;
					while (tabs % tabStop != 0) {
						lineBreaks[lines++] = (short) i;
						lineBreaks[lines++] = -1;
						tabs++;
					}
				}
			}
		}
		if (lineW != 0) {
			lineBreaks[lines++] = (short) textLength;
			lineBreaks[lines++] = lineW;
		}
		lineBreaks[0] = (short) (lines / 2);

		int numLines = maxLines - firstLine;
		short total = lineBreaks[0];
		if (numLines < 0 || numLines > total - firstLine) {
			numLines = total - firstLine;
		}
		int ls = lineGap + getHeight(0);
		if ((align & Graphics.BOTTOM) != 0) {
			y -= ls * (numLines - 1);
		} else if ((align & Graphics.VCENTER) != 0) {
			y -= ls * (numLines - 1) >> 1;
		}
		savedPalette = currentPalette;
		int line = firstLine;
		for (int l = 0; l < numLines; l++) {
			rangeStart = line > 0 ? lineBreaks[((line - 1) << 1) + 1] : 0;
			rangeEnd = lineBreaks[(line << 1) + 1];
			if (text.charAt(rangeStart) == '\n') {
				rangeStart++;
			}
			int lx = x;
			int ly = y + l * ls;
			if ((align & (Graphics.RIGHT | Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
				if ((align & Graphics.RIGHT) != 0) {
					lx -= lineBreaks[(line + 1) << 1];
				} else if ((align & Graphics.HCENTER) != 0) {
					lx -= lineBreaks[(line + 1) << 1] >> 1;
				}
				if ((align & Graphics.BOTTOM) != 0) {
					ly -= getHeight(1);
				} else if ((align & Graphics.VCENTER) != 0) {
					ly -= (getHeight(1) >> 1);
				}
			}
			textBatch = false;
			drawTextLinesAligned(text, lx, ly, 0, outline);
			line++;
		}
		rangeStart = -1;
		rangeEnd = -1;
		currentPalette = savedPalette;
		return 0;
	}

	final int drawText(String text, int x, int y, int align, int width, boolean option) {
		return drawTextLines(text, x, y, align, width, 0, 50, false);
	}

	final int drawTextLines(String text, int x, int y, int align, int width,
			int firstLine, int lastLine, boolean option) {
		return drawTextLinesWrapped(text, x, y, align, width, firstLine, lastLine, option, false);
	}

	final int drawTextLinesWrapped(String text, int x, int y, int align, int width,
			int firstLine, int lastLine, boolean option, boolean extraOption) {
		// numLines is lastLine - firstLine, and drawWrappedLines clamps it to the lines that
		// exist.
		drawWrappedLines(text, wrapText(text, width, 320), x, y,
				firstLine, lastLine - firstLine, align);
		return 0;
	}

	/**
	 * If UTF-8 is unsupported, the platform-default bytes of "???" are returned instead.
	 */
	public static byte[] toUtf8Bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "???".getBytes();
		}
	}

	/**
	 * Any decoding failure falls back to the platform default charset.
	 */
	public static String fromUtf8Bytes(byte[] b) {
		try {
			return new String(b, 0, b.length, "UTF-8");
		} catch (Exception e) {
			return new String(b, 0, b.length);
		}
	}

	public static String copyString(String s) {
		return s;
	}

	/**
	 * Indices of paletteCount or more are ignored and the current palette stays.
	 */
	final void setPalette(int index) {
		if (index < paletteCount) {
			currentPalette = index;
		}
	}

	final int getPalette() {
		return currentPalette;
	}

	/**
	 * Makes every entry equal to opaque pure green fully transparent in both palette copies. This
	 * affects only later decodes and Images built afterwards, not Images already cached. It needs
	 * paletteB, so it must run before clearCache.
	 */
	final void clearGreenPixels() {
		for (int k = 0; k < paletteB.length; k++) {
			if (paletteB[k] != null) {
				for (int i = 0; i < paletteB[k].length; i++) {
					if (paletteB[k][i] == 0xFF00FF00) {
						paletteB[k][i] = 0x00000000;

					}
					if (paletteA[k][i] == 0xFF00FF00) {
						paletteA[k][i] = 0x00000000;
					}
				}
			}
		}
	}

	/**
	 * Replaces the alpha byte of every entry in palette 0, except entries whose RGB is 0xFF00FF,
	 * in both copies; alpha 0x80 turns 0xFF123456 into 0x80123456. alpha is expected in 0..255,
	 * because higher bits are shifted out of the int.
	 */
	final void applyPaletteAlpha(final int index, final int alpha) {
		final int alphaBits = alpha << 24;
		for (int i = 0; i < paletteB[0].length; i++) {
			if ((paletteB[0][i] & 0xFFFFFF) != 0xff00ff) {
				paletteB[0][i] = alphaBits | (paletteB[0][i] & 0x00FFFFFF);
				paletteA[0][i] = paletteB[0][i];
			}
		}
	}
}
