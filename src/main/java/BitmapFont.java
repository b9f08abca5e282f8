import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    private Font font;
    private int color;
    public int referenceWidth;
    public int baseline;
    private boolean shadow;
    private int offsetY;
    private int height;
    private int spacing;
    private ScalableImage glyphImage;
    private int glyphCount;
    private int[] charCodes;
    private int[] charIndexMap;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphW;
    private byte[] glyphH;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvance;
    private byte[] extraCharIndex;
    private byte[] extraAdvance;
    private int trailingAdjust;
    private static final char[] ACCENTED_CHARS = ("\u010D\u010C\u017E\u017D\u016F\u016E\u0159\u0158" +
            "\u00E9\u00C9\u00E0\u00C0\u00F3\u00D3\u00E7\u00C7" +
            "\u00E3\u00C3\u00E1\u00C1\u00FA\u00DA\u00ED\u00CD" +
            "\u00F1\u00D1\u00E2\u00C2\u00EA\u00CA\u00EE\u00CE" +
            "\u00F4\u00D4\u00FB\u00DB\u00F6\u00D6\u00E8\u00C8" +
            "\u00F2\u00D2\u00FC\u00DC\u00E4\u00C4\u00F5\u00D5" +
            "\u00F9\u00D9\u00EC\u00CC").toCharArray();

    public BitmapFont(long packed) {

        if ((packed & ~0xFFFFFFFFFFL) == 0xFFFFFF0000000000L) // system font described by the packed bits
        {
            applyFont(Font.getFont((int) (packed & 0x60L), (int) (packed & 0x07L), (int) (packed & 0x18L)),
                    (packed & 0x80L) != 0L, (int) ((packed & 0x0F00L) >> 8), (int) ((packed & 0xF000L) >> 12),
                    (int) ((packed & 0xFFFFFF0000L) >> 16));
        } else {
            load((int) (packed >>> 32), (int) (packed & 0xFFFFFFFF));
        }
    }

    private void applyFont(Font font, boolean shadow, int lineGap, int offsetY, int rgb) {
        this.font = font;
        this.color = rgb;
        this.offsetY = offsetY;
        this.shadow = shadow;
        this.height = font.getHeight() + lineGap + offsetY;
        this.baseline = font.getBaselinePosition() + offsetY;
        this.referenceWidth = font.charWidth('W');
    }

    private void load(int imageId, int fontId) {
        try {
            this.glyphImage = new ScalableImage(AssetLoader.loadResource(imageId));
            DataInputStream stream = new DataInputStream(ResourceLoader.openStream(fontId));

            stream.readUnsignedByte(); // unused
            stream.readUnsignedByte(); // unused
            stream.readUnsignedByte(); // unused
            stream.readUnsignedByte(); // unused
            this.baseline = stream.readUnsignedByte();
            this.height = stream.readUnsignedByte();
            this.spacing = stream.readByte();
            stream.readByte(); // unused
            int glyphCount = stream.readUnsignedShort();
            int extraCount = stream.readUnsignedShort();
            this.glyphCount = glyphCount + extraCount;
            this.charCodes = new int[this.glyphCount];
            this.charIndexMap = new int[this.glyphCount];
            this.glyphX = new short[glyphCount];
            this.glyphY = new short[glyphCount];
            this.glyphW = new byte[glyphCount];
            this.glyphH = new byte[glyphCount];
            this.glyphLeft = new byte[glyphCount];
            this.glyphTop = new byte[glyphCount];
            this.glyphAdvance = new byte[glyphCount];
            this.extraCharIndex = new byte[extraCount];
            this.extraAdvance = new byte[extraCount];
            char[] mainChars = stream.readUTF().toCharArray();
            for (int i = 0; i < glyphCount; i++) {
                this.glyphX[i] = stream.readShort();
                this.glyphY[i] = stream.readShort();
                this.glyphW[i] = stream.readByte();
                this.glyphH[i] = stream.readByte();
                this.glyphLeft[i] = stream.readByte();
                this.glyphTop[i] = stream.readByte();
                this.glyphAdvance[i] = stream.readByte();
                stream.readByte(); // unused
            }
            char[] extraChars = stream.readUTF().toCharArray();
            for (int i = 0; i < extraCount; i++) {
                this.extraCharIndex[i] = stream.readByte();
                this.extraAdvance[i] = stream.readByte();
            }
            stream.close();
            int iDst = 0;
            int iMain = 0;
            int iEx = 0;

            // merge both sorted character lists into one lookup table
            while (iDst < this.glyphCount) {
                if (iEx != extraCount && (iMain >= glyphCount || mainChars[iMain] >= extraChars[iEx])) {
                    this.charIndexMap[iDst] = -iEx - 1;
                    this.charCodes[iDst++] = extraChars[iEx++];
                    continue;
                }
                this.charIndexMap[iDst] = iMain + 1;
                this.charCodes[iDst++] = mainChars[iMain++];
            }

        } catch (Exception e) {
        }
    }

    private int findGlyph(char c) {
        int i = RandomUtils.binarySearch(this.charCodes, c, -1, this.glyphCount - 1);
        if (i >= 0) {
            return this.charIndexMap[i];
        }
        return 0;
    }

    public int getHeight() {
        return this.height;
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public int substringWidth(String s, int offset, int len) {
        if (this.font != null) {
            return this.font.substringWidth(s, offset, len);
        }
        int width = 0;
        if (s != null) {
            int end = offset + len;
            for (int i = offset; i < end; i++) {
                width += charWidth(s.charAt(i));
            }
        }
        return width - this.trailingAdjust;
    }

    public int charWidth(char c) {
        if (this.font != null) {
            return this.font.charWidth(c);
        }
        if (c == '\u0001') {
            return 0;
        }
        if (c == '\u0002') {
            return 1;
        }
        int width = 0;
        int index = findGlyph(c);
        if (index > 0) {
            width = this.glyphAdvance[index - 1] + this.spacing;
        } else if (index < 0) {
            width = this.extraAdvance[-1 - index];
        }
        return width;
    }

    public int charsWidth(char[] data, int offset, int len) {
        int width = 0;

        int end = offset + len;
        for (int i = offset; i < end; i++) {
            width += charWidth(data[i]);
        }

        return width;
    }

    public void drawString(Graphics g, String text, int x, int y) {
        drawCharsAligned(g, text.toCharArray(), 0, text.length(), x, y,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawCharsAligned(g, text.toCharArray(), 0, text.length(), x, y,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public void drawStringBuffer(Graphics g, StringBuffer sb, int x, int y, int anchor) {
        char[] chars = new char[sb.length()];
        sb.getChars(0, sb.length(), chars, 0);
        drawCharsAligned(g, chars, 0, sb.length(), x, y,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public void drawCharsAligned(Graphics g, char[] text, int offset, int len, int x, int y,
            int clipX, int clipY, int clipW, int clipH, int anchor) {
        ClipStack.pushClip(g);
        try {
            int drawY = y + this.offsetY;

            if (this.font != null) {
                int textWidth = charsWidth(text, offset, len);
                if ((anchor & Graphics.HCENTER) > 0) {
                    x -= textWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) > 0) {
                    x -= textWidth;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    drawY -= this.height;
                }
                if ((anchor & Graphics.BASELINE) > 0) {
                    drawY -= this.baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    drawY -= this.height >> 1;
                }
                g.setFont(this.font);

                if (this.shadow) {
                    int originalColor = g.getColor();
                    g.setColor(0);
                    g.drawChars(text, offset, len, x + 1, drawY + 1, 20);
                    g.setColor(originalColor);
                }
                if (this.color != 16777214) {
                    g.setColor(this.color);
                }
                g.drawChars(text, offset, len, x, drawY, Graphics.TOP | Graphics.LEFT);
            } else {

                int tw = charsWidth(text, offset, len);
                if ((anchor & Graphics.HCENTER) != 0) {
                    x -= tw >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x -= tw;
                }
                if ((anchor & Graphics.BOTTOM) != 0) {
                    drawY -= this.height;
                } else if ((anchor & Graphics.BASELINE) != 0) {
                    drawY -= this.baseline;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    drawY -= this.height >> 1;
                }
                int end = offset + len;
                for (int i = offset; i < end; i++) {
                    if (text[i] == '\u0001') {
                        continue;
                    } else if (text[i] == '\u0002') {
                        x++;
                        continue;
                    }
                    int index = findGlyph(text[i]);
                    if (index > 0) {
                        index--;

                        // Glyph data structure:
                        // w, h = Width, Height
                        // l, t = Left offset, Top offset
                        // adv = advance width
                        byte w = this.glyphW[index];
                        byte h = this.glyphH[index];
                        byte l = this.glyphLeft[index];
                        byte t = this.glyphTop[index];
                        byte adv = this.glyphAdvance[index];
                        int destX = x + l;
                        int destY = drawY + t;
                        int clippedX = Math.max(destX, clipX);
                        int clippedY = Math.max(destY, clipY);
                        int clippedW = (clipW < 0) ? (destX + w) : Math.min(destX + w, clipX + clipW);
                        clippedW -= clippedX;
                        int clippedH = (clipH < 0) ? (destY + h) : Math.min(destY + h, clipY + clipH);
                        clippedH -= clippedY;
                        if (clippedW > 0 && clippedH > 0) {
                            g.setClip(clippedX, clippedY, clippedW, clippedH);
                            this.glyphImage.draw(g, (x + l) - this.glyphX[index], (drawY + t) - this.glyphY[index]);
                        }
                        x += adv + this.spacing;
                        continue;
                    } else if (index < 0) {
                        int width = this.extraAdvance[-1 - index];
                        x += width;
                        continue;
                    }
                }
            }
        } catch (Exception ex) {
        }
        ClipStack.popClip(g);
    }

    public char[][] wrapText(String text, int maxWidth) {
        int charIndex = 0;
        int lineWidth = 0;
        int lineStartIdx = 0;
        int maxIndex = 0;
        int totalLength = text.length();
        StringBuffer lineStarts = new StringBuffer(200);
        StringBuffer lineLengths = new StringBuffer(200);
        StringBuffer lineWidths = new StringBuffer(200);
        char[] chars = text.toCharArray();
        while (charIndex < totalLength) {
            switch (chars[charIndex]) {
                case '\u0003':
                case '\u000b':
                case '\f':
                    if (lineWidth == 0) {
                        charIndex++;
                        continue;
                    }
                    // falls through: also a break opportunity

                case ' ': // space
                    maxIndex = charIndex;
                    break;

                case '\n': // new line
                    lineStarts.append((char) lineStartIdx);
                    lineLengths.append((char) (charIndex - lineStartIdx));
                    lineWidths.append((char) lineWidth);
                    lineWidth = 0;
                    maxIndex = ++charIndex;
                    lineStartIdx = charIndex;
                    continue;

                default:
                    break;
            }
            int newLineWidth = lineWidth;
            lineWidth += charWidth(chars[charIndex]);
            if (lineWidth >= maxWidth) {
                lineStarts.append((char) lineStartIdx);
                lineWidths.append((char) (lineStartIdx == maxIndex ? newLineWidth : charsWidth(chars, lineStartIdx, maxIndex - lineStartIdx)));
                if (lineStartIdx == maxIndex) {
                    lineLengths.append((char) (charIndex - lineStartIdx));
                    maxIndex = charIndex;
                    lineWidth = charWidth(chars[charIndex]);
                } else {
                    lineLengths.append((char) (maxIndex - lineStartIdx));
                    if (chars[maxIndex] == ' ') {
                        maxIndex++;
                    }
                    lineWidth = charsWidth(chars, maxIndex, charIndex + 1 - maxIndex);
                }
                lineStartIdx = maxIndex;
            }
            charIndex++;
        }

        int remainingLength = totalLength - lineStartIdx;
        if (remainingLength > 0) {
            lineStarts.append((char) lineStartIdx);
            lineLengths.append((char) remainingLength);
            lineWidths.append((char) charsWidth(chars, lineStartIdx, remainingLength));
        }
        return new char[][] { chars, lineStarts.toString().toCharArray(), lineLengths.toString().toCharArray(),
                lineWidths.toString().toCharArray() };
    }
}
