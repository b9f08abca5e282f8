/*
 * Wraps an lcdui Image whose width, height and per-frame loaded flags are packed into one int, and
 * draws it plain, transformed or scaled. prepareScales builds nearest-neighbour copies for a list
 * of percentages; drawScaled uses an exact or close cached copy, and otherwise resamples and
 * applies the transform by hand before drawRGB. transformImage makes transformed copies of the
 * full image, cached per source image in a seven-slot array indexed by transform minus one, and
 * drawTransformed uses it with the shared scaleCache. ensureLoaded and validateFrame have empty
 * bodies, so frame numbers only select loaded-flag bits.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScalableImage {
	public Image image;
	public Image[] scaledImages;
	public int[] scaleKeys;
	public int lastScaleWidth;
	public int lastScaleHeight;
	// bits 0-11 width, 12-23 height, 24+ per-frame loaded flags
	private int packedSize;
	public static Hashtable scaleCache = new Hashtable();
	public static Hashtable otherCache = new Hashtable();

	public int getWidth() {
		return packedSize & 4095;
	}

	public int getHeight() {
		return (packedSize & 16773120) >>> 12;
	}

	private void setSize(int width, int height) {
		// Assigns the whole int, which clears the loaded flags, so callers set the size before
		// marking frames.
		this.packedSize = width | height << 12;
	}

	private void markLoaded(int frame) {
		this.validateFrame(frame);
		// Frame n uses bit n + 24, so only frames 0 to 7 fit.
		this.packedSize |= 1 << frame + 24;
	}

	public boolean isFlagSet(int frame) {
		this.validateFrame(frame);
		return (this.packedSize & 1 << frame + 24) != 0;
	}

	protected ScalableImage() {
	}

	protected ScalableImage(byte[] data) {
		this.load(data, 0);
	}

	protected ScalableImage(ScalableImage source, int x, int y, int width, int height) {
		this.setSize(width, height);
		this.markLoaded(0);
		int[] pixels = new int[width * height];
		// The scan length is the new width, so pixels are packed row by row with no gaps.
		source.image.getRGB(pixels, 0, this.getWidth(), x, y, width, height);
		this.image = Image.createRGBImage(pixels, width, height, true);
	}

	public void load(byte[] data, int frame) {
		this.validateFrame(frame);
		// Only the first call decodes data; later calls just mark another frame as loaded.
		if(this.image == null) {
			this.image = Image.createImage(data, 0, data.length);
			this.setSize(this.image.getWidth(), this.image.getHeight());
		}

		this.markLoaded(frame);
	}

	public boolean isMissing(int frame) {
		this.validateFrame(frame);
		// Stays true until an image exists, whatever the frame.
		return this.image == null;
	}

	public void draw(Graphics g, int x, int y) {
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		this.drawTransformed(g, x, y, 20, 0);
	}

	public void drawWithTransform(Graphics g, int x, int y, int transform) {
		this.drawTransformed(g, x, y, 20, transform);
	}

	public void drawAnchored(Graphics g, int x, int y, int anchor) {
		this.drawTransformed(g, x, y, anchor, 0);
	}

	public void drawTransformed(Graphics g, int x, int y, int anchor, int transform) {
		// A nonzero transform draws a cached transformed copy instead of the original.
		if(transform != 0) {
			g.drawImage(transformImage(this.image, transform, scaleCache), x, y, anchor);
		} else {
			g.drawImage(this.image, x, y, anchor);
		}

	}

	public void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		this.ensureLoaded(transform);
		g.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	private int findScaleIndex(int percent) {
		if(this.scaleKeys == null) {
			return -1;
		} else {
			for(int i = 0; i < this.scaleKeys.length; ++i) {
				if(this.scaleKeys[i] == percent) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * The first call stores all given percentages; later calls append only ones not yet present
	 * and return early when none are new, so existing scaled copies are kept.
	 */
	public void prepareScales(int[] percents, boolean enabled, byte[] data, int frame) {
		if(!enabled) {
			return;
		} else {
			if(this.image == null) {
				this.image = Image.createImage(data, 0, data.length);
				this.setSize(this.image.getWidth(), this.image.getHeight());
			}

			int[] newKeys = null;
			int i;
			if(this.scaledImages == null) {
				newKeys = new int[percents.length];
				System.arraycopy(percents, 0, newKeys, 0, newKeys.length);
				this.scaleKeys = newKeys;
				this.scaledImages = new Image[percents.length];
			} else {
				int count = 0;
				int[] missing = new int[percents.length];

				for(i = 0; i < percents.length; ++i) {
					int percent = percents[i];
					if(this.findScaleIndex(percent) == -1) {
						missing[count++] = percent;
					}
				}

				if(count == 0) {
					return;
				}

				newKeys = new int[count];
				System.arraycopy(missing, 0, newKeys, 0, newKeys.length);
				int[] keys = new int[this.scaleKeys.length + count];
				Image[] images = new Image[this.scaleKeys.length + count];
				System.arraycopy(this.scaleKeys, 0, keys, 0, this.scaleKeys.length);
				System.arraycopy(missing, 0, keys, this.scaleKeys.length, count);
				System.arraycopy(this.scaledImages, 0, images, 0, this.scaledImages.length);
				this.scaleKeys = keys;
				this.scaledImages = images;
			}

			// Source pixels are read once and shared by every new scale.
			int[] pixels = new int[this.getWidth() * this.getHeight()];
			this.image.getRGB(pixels, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), this.image.getHeight());

			for(i = 0; i < newKeys.length; ++i) {
				int index = this.findScaleIndex(newKeys[i]);
				// Example: 50 percent of a 40-pixel width is 20, while 1 percent gives 0, which is
				// raised to 1 so the image is never empty.
				int scaledWidth = newKeys[i] * this.getWidth() / 100;
				int scaledHeight = newKeys[i] * this.getHeight() / 100;
				if(scaledWidth == 0) {
					scaledWidth = 1;
				}

				if(scaledHeight == 0) {
					scaledHeight = 1;
				}

				int[] scaled = new int[scaledWidth * scaledHeight];
				this.resample(pixels, this.getWidth(), this.getHeight(), scaled, scaledWidth, scaledHeight);
				this.scaledImages[index] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
			}

		}
	}

	// nearest-neighbour scaling using integer error accumulation
	private void resample(int[] src, int srcWidth, int srcHeight, int[] dst, int dstWidth, int dstHeight) {
		// Each row's inner loop advances srcIndex by exactly srcWidth, so rowSkip adds the other
		// rowStep - 1 rows; when enlarging, rowStep is 0 and rowSkip backs up one row, repeating
		// it until the row error carries.
		int rowStep = srcHeight / dstHeight;
		int rowRemainder = srcHeight % dstHeight;
		int rowSkip = srcWidth * rowStep - srcWidth;
		int srcIndex = 0;
		int colStep = srcWidth / dstWidth;
		int colRemainder = srcWidth % dstWidth;
		int dstIndex = 0;
		int rowError = 0;

		for(int rows = dstHeight; rows > 0; --rows) {
			int colError = 0;

			// Example: 10 source columns scaled to 4 gives step 2 and remainder 2, picking columns
			// 0, 2, 5 and 7.
			for(int cols = dstWidth; cols > 0; --cols) {
				dst[dstIndex++] = src[srcIndex];
				srcIndex += colStep;
				colError += colRemainder;
				if(colError >= dstWidth) {
					colError -= dstWidth;
					++srcIndex;
				}
			}

			srcIndex += rowSkip;
			rowError += rowRemainder;
			if(rowError >= dstHeight) {
				rowError -= dstHeight;
				srcIndex += srcWidth;
			}
		}

	}

	public void drawScaled(Graphics g, int x, int y, int transform, int percent) {
		int scaledWidth = percent * this.getWidth() / 100;
		int scaledHeight = percent * this.getHeight() / 100;
		if(scaledWidth == 0) {
			scaledWidth = 1;
		}

		if(scaledHeight == 0) {
			scaledHeight = 1;
		}

		// An exact match is tried first; otherwise the loop picks the cached percentage with the
		// smallest difference, taking the first one on ties.
		int index = this.findScaleIndex(percent);
		if(index != -1) {
			g.drawRegion(this.scaledImages[index], 0, 0, this.scaledImages[index].getWidth(), this.scaledImages[index].getHeight(), transform, x, y, 20);
		} else {
			int i;
			if(this.scaleKeys != null) {
				int bestDiff = Integer.MAX_VALUE;

				for(i = 0; i < this.scaleKeys.length; ++i) {
					int diff = Math.abs(this.scaleKeys[i] - percent);
					if(diff < bestDiff) {
						bestDiff = diff;
						index = i;
					}
				}

				// a cached scale within 5 percent is close enough
				if(percent > this.scaleKeys[index] - 5 && percent < this.scaleKeys[index] + 5) {
					// The cached copy is drawn at its own size, not at the requested one.
					g.drawRegion(this.scaledImages[index], 0, 0, this.scaledImages[index].getWidth(), this.scaledImages[index].getHeight(), transform, x, y, 20);
					return;
				}
			}

			int[] pixels = new int[scaledWidth * scaledHeight];
			if(scaledWidth != this.lastScaleWidth && scaledHeight != this.lastScaleHeight) {
				i = this.getWidth() * this.getHeight();
				int[] source = new int[i];
				this.image.getRGB(source, 0, this.getWidth(), 0, 0, this.getWidth(), this.getHeight());
				this.resample(source, this.getWidth(), this.getHeight(), pixels, scaledWidth, scaledHeight);
			}

			int swap;
			// Each branch below handles one transform by copying pixels into a new array; the
			// quarter-turn cases also swap width and height so drawRGB gets the right scan length.
			if(transform != 0) {
				int[] result;
				int j;
				int k;
				// Output row j, column k takes source row height-1-k, column j, which is a quarter
				// turn clockwise.
				if(transform == 5) {
					result = new int[pixels.length];

					for(j = 0; j < scaledWidth; ++j) {
						for(k = 0; k < scaledHeight; ++k) {
							result[scaledHeight * j + k] = pixels[scaledWidth * (scaledHeight - 1 - k) + j];
						}
					}

					pixels = result;
					swap = scaledHeight;
					scaledHeight = scaledWidth;
					scaledWidth = swap;
				}

				// Reversing the whole array turns the image half a turn.
				if(transform == 3) {
					result = new int[pixels.length];
					j = 0;

					for(k = pixels.length - 1; j < pixels.length; --k) {
						result[j] = pixels[k];
						++j;
					}

					pixels = result;
				}

				// Output row k, column j takes source row j, column width-1-k, which is a quarter
				// turn counterclockwise.
				if(transform == 6) {
					result = new int[pixels.length];

					for(j = 0; j < scaledHeight; ++j) {
						for(k = 0; k < scaledWidth; ++k) {
							result[scaledHeight * k + j] = pixels[scaledWidth * j + (scaledWidth - 1 - k)];
						}
					}

					pixels = result;
					swap = scaledHeight;
					scaledHeight = scaledWidth;
					scaledWidth = swap;
				}

				// Mirrors each row left to right.
				if(transform == 2) {
					result = new int[pixels.length];

					for(j = 0; j < scaledWidth; ++j) {
						for(k = 0; k < scaledHeight; ++k) {
							result[k * scaledWidth + j] = pixels[k * scaledWidth + (scaledWidth - 1 - j)];
						}
					}

					pixels = result;
				}

				// Output row width-1-j, column k takes source row height-1-k, column j, which
				// flips the image across the anti-diagonal.
				if(transform == 7) {
					result = new int[pixels.length];

					for(j = 0; j < scaledWidth; ++j) {
						for(k = 0; k < scaledHeight; ++k) {
							result[scaledHeight * (scaledWidth - 1 - j) + k] = pixels[scaledWidth * (scaledHeight - 1 - k) + j];
						}
					}

					pixels = result;
					swap = scaledHeight;
					scaledHeight = scaledWidth;
					scaledWidth = swap;
				}

				// Flips the rows top to bottom.
				if(transform == 1) {
					result = new int[pixels.length];

					for(j = 0; j < scaledWidth; ++j) {
						for(k = 0; k < scaledHeight; ++k) {
							result[k * scaledWidth + j] = pixels[(scaledHeight - 1 - k) * scaledWidth + j];
						}
					}

					pixels = result;
				}

				// Output row width-1-k, column j takes source row j, column width-1-k, which is a
				// transpose.
				if(transform == 4) {
					result = new int[pixels.length];

					for(j = 0; j < scaledHeight; ++j) {
						for(k = 0; k < scaledWidth; ++k) {
							result[scaledHeight * (scaledWidth - 1 - k) + j] = pixels[scaledWidth * j + (scaledWidth - 1 - k)];
						}
					}

					pixels = result;
					swap = scaledHeight;
					scaledHeight = scaledWidth;
					scaledWidth = swap;
				}
			}

			// The last argument, true, makes drawRGB honour the alpha channel.
			g.drawRGB(pixels, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
		}

	}

	private void ensureLoaded(int frame) {
	}

	private void validateFrame(int frame) {
	}

	// returns the transformed copy of the image, cached per transform in the given table
	public static Image transformImage(Image source, int transform, Hashtable cache) {
		// Transform 0 returns the source itself and adds nothing to the cache.
		if(transform == 0) {
			return source;
		} else {
			Image[] variants = null;
			Image cached = null;
			int dst;
			if(cache.containsKey(source)) {
				variants = (Image[]) cache.get(source);
				cached = variants[transform - 1];
			} else {
				// The slot array is stored before the copy is built, and the copy is filled in at
				// index transform - 1 afterwards.
				variants = new Image[7];
				cache.put(source, variants);
			}

			if(cached != null) {
				return cached;
			} else {
				int width = source.getWidth();
				int height = source.getHeight();
				int[] pixels = new int[width * height];
				dst = 0;
				source.getRGB(pixels, 0, width, 0, 0, width, height);
				int[] result = new int[pixels.length];
				int row;
				int src;
				int col;
				int swap;
				switch(transform) {
				case 1:
					row = 0;
					src = 0;

					// Copies source rows into the result from the last row upward, flipping the
					// image vertically.
					for(dst = result.length - width; row < height; ++row) {
						System.arraycopy(pixels, src, result, dst, width);
						src += width;
						dst -= width;
					}
					break;
				case 2:
					row = 0;
					src = 0;

					for(; row < height; ++row) {
						for(col = 0; col < width; ++col) {
							result[src + width - col - 1] = pixels[src + col];
						}

						src += width;
					}
					break;
				case 3:
					src = 0;

					for(dst = result.length - 1; dst >= 0; --dst) {
						result[dst] = pixels[src];
						++src;
					}
					break;
				case 4:
					// Cases 4 to 7 swap width and height first, so inside their loops height is
					// the source width and row indexes source rows: case 4 transposes, 5 turns
					// clockwise, 6 turns counterclockwise and 7 flips across the anti-diagonal.
					swap = width;
					width = height;
					height = swap;
					dst = 0;

					for(col = 0; col < height; ++col) {
						for(row = 0; row < width; ++dst) {
							result[dst] = pixels[row * height + col];
							++row;
						}
					}
					break;
				case 5:
					swap = width;
					width = height;
					height = swap;
					dst = 0;

					for(col = 0; col < height; ++col) {
						for(row = width - 1; row >= 0; ++dst) {
							result[dst] = pixels[row * height + col];
							--row;
						}
					}
					break;
				case 6:
					swap = width;
					width = height;
					height = swap;
					dst = 0;

					for(col = height - 1; col >= 0; --col) {
						for(row = 0; row < width; ++dst) {
							result[dst] = pixels[row * height + col];
							++row;
						}
					}
					break;
				case 7:
					swap = width;
					width = height;
					height = swap;
					dst = 0;

					for(col = height - 1; col >= 0; --col) {
						for(row = width - 1; row >= 0; ++dst) {
							result[dst] = pixels[row * height + col];
							--row;
						}
					}
				}

				Image transformed = Image.createRGBImage(result, width, height, true);
				variants[transform - 1] = transformed;
				return transformed;
			}
		}
	}
}
