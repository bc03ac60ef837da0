/*
 * Loads an .spk resource into frame, group and image tables and draws frame parts with flip and
 * rotation. readSpk checks a signature and type byte, then reads an optional rect table for one
 * atlas image, the frames, the animation groups and, for image sheets, the images. When the
 * loadImages flag is false, some images are kept as encoded bytes; drawFrame decodes them on first
 * use and unloadGroup drops the decoded copies of a group again. drawFrame draws each part from
 * its own image, and drawPalettedFrame cuts it from the atlas image 0 using the rect table. Both
 * mirror the part offsets for the sheet direction and combine the part's transform with that
 * direction through TRANSFORMS.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
    /**
     * Combination table for the eight transform codes: row is the part's own transform and column
     * is the draw direction. Row 0 and column 0 return the other value unchanged, so direction 0
     * keeps each part's transform.
     */
    public static final byte[][] TRANSFORMS = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    /**
     * groups[g] holds [frame count, a second byte kept as read, frame indices...], so the frame
     * indices start at position 2.
     */
    int groupCount;

    short[][] groups;

    private int frameCount;

    /**
     * Each frame is [partCount, rectCount, pointCount], then 4 shorts per part (image index, x, y,
     * transform), 4 per rect and 2 per point. Part p therefore starts at 3 + 4p.
     */
    short[][] frames;

    /**
     * Encoded images kept for lazy decoding, indexed like images; it is non-null only when loading
     * with loadImages false, and an entry is null when that image was decoded at load.
     */
    private byte[][] imageBytes;

    /**
     * Decoded images by part index; indices below the stored start index stay null.
     */
    private SpriteImage[] images;

    /**
     * Indices whose images were kept as bytes at load time, in file order.
     */
    private short[] externalIndices;

    // True when the sheet cuts its parts from one atlas image through the palette rect table.
    boolean hasPalette = false;

    private int paletteSize;

    /**
     * Source rect (x, y, width, height) in atlas image 0 for each part index; it is filled only
     * when hasPalette is true.
     */
    private short[][] palette;

    /**
     * Reads with loadImages false, so images flagged in the file as encoded are kept as bytes
     * until drawn. A failed read is only logged, and the sheet's tables may then be partly filled.
     */
    public SpriteSheet(String spriteName, boolean skipSpk) {
        this.images = null;
        this.imageBytes = null;
        this.externalIndices = null;
        DataInputStream stream = new DataInputStream(
            this.getClass().getResourceAsStream(
                new StringBuffer().append("/res/").append(spriteName).append(".spk").toString()
            )
        );
        if (!this.readSpk(stream, false)) {
            Game.log(new StringBuffer().append("spritex (").
                append(spriteName).append(") load failed.").toString());
        }
    }

    /**
     * Reads with loadImages true, which decodes every image at load time.
     */
    public SpriteSheet(String spriteName) {
        this.images = null;
        this.imageBytes = null;
        this.externalIndices = null;
        DataInputStream stream = new DataInputStream(
            this.getClass().getResourceAsStream(
                new StringBuffer().append("/res/").append(spriteName).append(".spk").toString()
            )
        );
        if (!this.readSpk(stream, true)) {
            Game.log(new StringBuffer().append("spritex (").
                append(spriteName).append(") load failed.").toString());
        }
    }

    /**
     * Returns a new array one longer than arr with val at the end, copying on every call; a null
     * arr gives a one-element array.
     */
    private static short[] appendIndex(short[] arr, short val) {
        if (arr == null) {
            return new short[] { val };
        }
        short[] dst = arr;
        short[] tmp = new short[arr.length + 1];
        int a = 0;
        while (a < dst.length) {
            tmp[a] = dst[a];
            a++;
        }
        tmp[dst.length] = val;
        return tmp;
    }

    /**
     * partIdx is the array position of a part's image index within the frame (3 + 4p); the next
     * three entries are its x offset, y offset and transform. dir mirrors and rotates the whole
     * frame around (x, y).
     */
    public final void drawFrame(Graphics gfx, int x, int y, int frameIdx, int dir, int partIdx) {
        int drawX = 0;
        int drawY = 0;
        // The range check below comes before any decoding, so a part index with no image slot
        // draws nothing.
        short part = this.frames[frameIdx][partIdx];
        // A sheet shipped without images draws nothing
        if (this.images == null || part < 0 || part >= this.images.length) {
            return;
        }
        // Images kept as raw bytes are decoded on first use
        if (this.images[part] == null) {
            // If there are no kept bytes either, the part draws nothing; otherwise the decoded
            // image is stored so later frames reuse it.
            if (this.imageBytes == null || this.imageBytes[part] == null) {
                return;
            }
            this.images[part] = new SpriteImage(this.imageBytes[part]);
        }
        short transform = this.frames[frameIdx][partIdx + 3];
        short offsetX = this.frames[frameIdx][partIdx + 1];
        short offsetY = this.frames[frameIdx][partIdx + 2];
        int width = 0;
        int height = 0;
        // Transform codes above 3 swap the axes, so the drawn width and height are the image's
        // height and width.
        if (transform > 3) {
            width = this.images[part].height;
            height = this.images[part].width;
        } else {
            width = this.images[part].width;
            height = this.images[part].height;
        }
        switch (dir) {
        // Direction 0 needs no mirroring: the offsets apply as read, along with the part's own
        // transform.
        case 0:
            this.images[part].drawFrame(gfx, offsetX + x, offsetY + y, transform);
            return;
        case 1:
            drawX = x + offsetX;
            drawY = y - (height + offsetY - 1);
            break;
        case 2:
            // Mirroring x puts the part's far edge at x - offsetX. Example: x 100, width 16,
            // offsetX 3 gives drawX 82, whose last column is 97.
            drawX = x - (width + offsetX - 1);
            drawY = y + offsetY;
            break;
        case 3:
            drawX = x - (width + offsetX - 1);
            drawY = y - (height + offsetY - 1);
            break;
        case 4:
            // Directions 4 to 7 swap the axes, so the y offset moves along x and the x offset
            // along y.
            drawX = x + offsetY;
            drawY = y + offsetX;
            break;
        case 5:
            drawX = x - (height + offsetY - 1);
            drawY = y + offsetX;
            break;
        case 6:
            drawX = x + offsetY;
            drawY = y - (width + offsetX - 1);
            break;
        case 7:
            drawX = x - (height + offsetY - 1);
            drawY = y - (width + offsetX - 1);
            break;
        }
        // The part's transform is combined with the direction so that the image flips along with
        // its mirrored position.
        this.images[part].drawFrame(gfx, drawX, drawY, TRANSFORMS[transform][dir]);
    }

    /**
     * Same placement as drawFrame, but every part is cut from image 0 using the rect for its part
     * index, and no lazy decoding takes place.
     */
    public final void drawPalettedFrame(Graphics gfx, int x, int y, int frameIdx, int dir, int partIdx) {
        int drawX = 0;
        int drawY = 0;
        short part = this.frames[frameIdx][partIdx];
        // The part index is checked against the rect table, not the image array, since all parts
        // share image 0.
        if (this.images == null || this.images.length == 0 || this.images[0] == null
                || part < 0 || part >= this.palette.length) {
            return;
        }
        short transform = this.frames[frameIdx][partIdx + 3];
        short offsetX = this.frames[frameIdx][partIdx + 1];
        short offsetY = this.frames[frameIdx][partIdx + 2];
        short srcX = this.palette[part][0];
        short srcY = this.palette[part][1];
        short srcW = this.palette[part][2];
        short srcH = this.palette[part][3];
        short width = 0;
        short height = 0;
        // The size used for placement comes from the source rect, and codes 4 to 7 swap it as in
        // drawFrame.
        if (transform > 3) {
            width = srcH;
            height = srcW;
        } else {
            width = srcW;
            height = srcH;
        }
        switch (dir) {
        case 0:
            this.images[0].drawSub(gfx, offsetX + x, offsetY + y, srcX, srcY, srcW, srcH, transform);
            return;
        case 1:
            drawX = x + offsetX;
            drawY = y - (height + offsetY - 1);
            break;
        case 2:
            drawX = x - (width + offsetX - 1);
            drawY = y + offsetY;
            break;
        case 3:
            drawX = x - (width + offsetX - 1);
            drawY = y - (height + offsetY - 1);
            break;
        case 4:
            drawX = x + offsetY;
            drawY = y + offsetX;
            break;
        case 5:
            drawX = x - (height + offsetY - 1);
            drawY = y + offsetX;
            break;
        case 6:
            drawX = x + offsetY;
            drawY = y - (width + offsetX - 1);
            break;
        case 7:
            drawX = x - (height + offsetY - 1);
            drawY = y - (width + offsetX - 1);
            break;
        }
        // The source rect is passed unswapped; the swap affects only where the part is placed.
        this.images[0].drawSub(gfx, drawX, drawY, srcX, srcY, srcW,
                                srcH, TRANSFORMS[transform][dir]);
    }

    /**
     * Returns false if the signature or type byte does not match or the image block fails to read.
     * The stream is closed only on success.
     */
    private boolean readSpk(DataInputStream spk, boolean loadImages) {
        try {
            // The file must start with two fixed signature bytes.
            if (spk.readByte() != 115 || spk.readByte() != 112) {
                return false;
            }

            // Type 107 means image data follows the tables, 114 means only tables are present, and
            // any other value rejects the file.
            byte spkType = spk.readByte();
            boolean hasImages = false;
            switch (spkType) {
            case 107:
                hasImages = true;
                break;
            case 114:
                hasImages = false;
                break;
            default:
                return false;
            }

            try {
                // Any byte other than 84 turns on the rect table, and the size short that follows
                // is read either way.
                this.hasPalette = spk.readByte() != 84;
                this.paletteSize = spk.readShort();

                if (this.hasPalette) {
                    this.palette = new short[this.paletteSize][4];
                    for (int p = 0; p < this.paletteSize; p++) {
                        this.palette[p][0] = spk.readShort();
                        this.palette[p][1] = spk.readShort();
                        this.palette[p][2] = spk.readShort();
                        this.palette[p][3] = spk.readShort();
                    }
                }

                this.frameCount = spk.readShort();

                this.frames = new short[this.frameCount][];
                for (int f = 0; f < this.frameCount; f++) {
                    byte partCount = spk.readByte();
                    byte rectCount = spk.readByte();
                    byte pointCount = spk.readByte();
                    // Space for the counts plus each entry. Example: 2 parts, 1 rect and 1 point
                    // give 3 + 8 + 4 + 2 = 17 shorts.
                    this.frames[f] = new short[3 + (partCount << 2)
                        + (rectCount << 2) + (pointCount << 1)];
                    this.frames[f][0] = partCount;
                    this.frames[f][1] = rectCount;
                    this.frames[f][2] = pointCount;
                    int pos = 3;
                    for (int n = 0; n < partCount; n++) {
                        this.frames[f][pos + 0] = spk.readShort();
                        this.frames[f][pos + 1] = spk.readShort();
                        this.frames[f][pos + 2] = spk.readShort();
                        // The transform is stored as one byte, unlike the other part fields.
                        this.frames[f][pos + 3] = spk.readByte();
                        pos += 4;
                    }
                    for (int n = 0; n < rectCount; n++) {
                        this.frames[f][pos + 0] = spk.readShort();
                        this.frames[f][pos + 1] = spk.readShort();
                        this.frames[f][pos + 2] = spk.readShort();
                        this.frames[f][pos + 3] = spk.readShort();
                        pos += 4;
                    }
                    for (int n = 0; n < pointCount; n++) {
                        this.frames[f][pos + 0] = spk.readShort();
                        this.frames[f][pos + 1] = spk.readShort();
                        pos += 2;
                    }
                }

                this.groupCount = spk.readShort();

                this.groups = new short[this.groupCount][];
                for (int g = 0; g < this.groupCount; g++) {
                    byte groupSize = spk.readByte();
                    // Two extra slots hold the frame count and the byte read next.
                    this.groups[g] = new short[groupSize + 2];
                    this.groups[g][0] = groupSize;
                    this.groups[g][1] = spk.readByte();
                    int pos = 2;
                    for (int n = 0; n < groupSize; n++) {
                        this.groups[g][pos] = spk.readShort();
                        pos++;
                    }
                }

            } catch (Exception e) {
                // A failure in the frame or group tables is only printed, and reading goes on with
                // the image block; a failure there reaches the outer catch and returns false.
                e.printStackTrace();
            }

            if (hasImages) {
                // A true flag means a color table of RGB byte triples comes first; it is passed to
                // every image decode.
                if (spk.readBoolean()) {
                    short colorCount = spk.readShort();
                    byte[][] colors = null;
                    if (colorCount > 0) {
                        colors = new byte[colorCount][];
                        for (int c = 0; c < colors.length; c++)
                            colors[c] = new byte[] {
                                                spk.readByte(), spk.readByte(), spk.readByte()};
                    }
                    short imageCount = spk.readShort();
                    short startIndex = spk.readShort();
                    // The array also covers the indices below startIndex, which stay null, so that
                    // part indices can be used directly.
                    this.images = new SpriteImage[imageCount + startIndex];
                    if (loadImages) {
                        for (short idx = startIndex; idx < this.images.length; idx++) {
                            // With loadImages the per-image flag is read and ignored, and every
                            // image is decoded now.
                            spk.readBoolean();
                            this.images[idx] = Game.loadSpriteFrom(spk, colors);
                        }
                    } else {
                        this.imageBytes = new byte[this.images.length][];
                        for (short idx = startIndex; idx < this.imageBytes.length; idx++) {
                            // A true flag decodes the image now; a false flag keeps its bytes and
                            // records the index, so drawFrame decodes it later.
                            if (spk.readBoolean()) {
                                this.images[idx] = Game.loadSpriteFrom(spk, colors);
                                this.imageBytes[idx] = null;
                            } else {
                                this.externalIndices = appendIndex(this.externalIndices, idx);
                                this.imageBytes[idx] = Game.decodePng(spk, colors);
                            }
                        }
                    }

                } else {
                    short imageCount = spk.readShort();
                    // A count of exactly 1 has no start index and fills slot 0; this is the layout
                    // drawPalettedFrame uses as its atlas.
                    if (imageCount != 1) {
                        short startIndex = spk.readShort();
                        this.images = new SpriteImage[imageCount + startIndex];
                        if (loadImages) {
                            for (short idx = startIndex; idx < this.images.length; idx++) {
                                spk.readBoolean();
                                this.images[idx] = Game.loadSpriteFrom(spk, null);
                            }
                        } else {
                            this.imageBytes = new byte[this.images.length][];
                            for (short idx = startIndex; idx < this.imageBytes.length; idx++) {
                                if (spk.readBoolean()) {
                                    this.images[idx] = Game.loadSpriteFrom(spk, null);
                                    this.imageBytes[idx] = null;
                                } else {
                                    this.externalIndices = appendIndex(this.externalIndices, idx);
                                    this.imageBytes[idx] = Game.decodePng(spk, null);
                                }
                            }
                        }

                    } else {
                        this.images = new SpriteImage[] {
                                          Game.loadSpriteFrom(spk, null)};
                    }
                }
            }

            spk.close();
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Frees the decoded images of every part used by the group's frames, but only for images that
     * still have kept bytes, so drawFrame can decode them again. Images decoded at load time are
     * kept.
     */
    public final void unloadGroup(int groupIdx) {
        // Sheets loaded with loadImages true have no kept bytes, so nothing is freed.
        if (this.imageBytes == null) {
            return;
        }
        if (groupIdx < this.groupCount) {
            for (int n = 0; n < this.groups[groupIdx][0]; n++) {
                short[] frame = this.frames[this.groups[groupIdx][n + 2]];
                for (int p = 0; p < frame[0]; p++) {
                    // 3 + 4p is the image index of part p in the frame.
                    short part = frame[3 + (p << 2)];
                    if (this.imageBytes[part] != null)
                        this.images[part] = null;
                }
            }
        }
    }

}
