/*
 * Loads one animation set and draws it. The constructor reads a header file with image entries,
 * optional strings, a clip table, actor slots and image index maps. Actor frame data is read
 * later, either for all actors in one pass from a shared file or on demand per actor, and actors
 * and images are reference counted through paired retain/release calls. Each frame is drawn,
 * measured or turned into logic boxes by walking its clip entries and applying the frame's mirror
 * and axis-swap flag bits to each clip's offset. Static helpers read and write length-prefixed
 * arrays, booleans and strings in the same byte layout the loaders use.
 */
package app.anim;

import app.gfx.Painter;
import app.gfx.TextRenderer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds everything needed to draw the actors of one animation set named by host.path. Clip
 * geometry, images and maps are shared by all actors, while each actor's frame tables live in its
 * own Animation.
 */
public class AnimData {
    /**
     * Supplies the file name stem, receives the first header flag, and provides the image pack and
     * the text table used by text clips.
     */
    private GameContext host;
    /**
     * Number of clips in clipData; any clip id at or above it is rejected when frames are drawn or
     * measured.
     */
    private short num;
    // five shorts per clip: type, x, y, width, height
    private short[] clipData;
    /**
     * One slot per actor. A slot stays null until its frames are loaded and goes back to null when
     * its last reference is released, when unused actors are dropped, or when clear() runs.
     */
    private Animation[] actors;
    /**
     * Byte length of each actor's record in the shared frame file, used to skip actors that were
     * not asked for; filled only in the shared-file layout.
     */
    private int[] actorSizes;
    /**
     * Filled only when hasSounds is set in the header.
     */
    String[] strings;
    /**
     * Indexed by image id after any IndexMap lookup; entries load their data lazily in
     * prepareImages.
     */
    private ResourceEntry[] images;
    private IndexMap[] imageMaps;
    /**
     * Also decides whether each actor record carries a sound trigger block.
     */
    boolean hasSounds;
    private boolean hasKeyFlag;
    /**
     * Number of extra bytes stored per frame, 0 meaning none; the loader handles 1 to 3.
     */
    private byte extraBytes;
    private boolean perActorFiles;
    private ResourceEntry[][] imageGrid;

    /**
     * Resets every field and reads the header at once, so clipData, images and actor slot counts
     * are ready after construction while actor frames are not.
     */
    AnimData(GameContext host) {
        this.num = 0;
        this.clipData = null;
        this.actors = null;
        this.actorSizes = null;
        this.strings = null;
        this.images = null;
        this.imageMaps = null;
        this.hasSounds = false;
        this.hasKeyFlag = false;
        this.extraBytes = 0;
        this.perActorFiles = false;
        this.imageGrid = null;
        this.host = host;
        this.loadAnimData();
    }

    /**
     * Reads the header in a fixed order that must match the file layout: five flag bytes with an
     * optional extra-count byte, images, strings, clips, actor slots, actor sizes, then index
     * maps. Returns false after any exception, leaving whatever was read before it in place.
     */
    private boolean loadAnimData() {
        boolean ok = true;
        // For host.path "hero" this opens "/res/ks/hero.bin".
        String path = "/res/ks/" + this.host.path + ".bin";
        DataInputStream stream = null;
        try {
            stream = openStream(path);
            int count = 0;

            // The first flag is stored on the host rather than on this object.
            this.host.encrypted = readBoolean(stream);
            this.hasSounds = readBoolean(stream);
            this.hasKeyFlag = readBoolean(stream);
            boolean hasExtra;
            if (hasExtra = readBoolean(stream)) {
                // Stored as the read value plus one, so a stored 0 means one extra byte per frame
                // and a stored 2 means three.
                this.extraBytes = (byte)(stream.readByte() + 1);
            }

            this.perActorFiles = readBoolean(stream);
            short imageCount;
            if ((imageCount = stream.readShort()) > 0) {
                // The constructor sets images to null, so on the first load this always allocates
                // a fresh array of imageCount entries.
                if (this.images == null) {
                    this.images = new ResourceEntry[imageCount];
                }

                for(short imageIdx = 0; imageIdx < imageCount; ++imageIdx) {
                    // Each entry reads its own record straight from the header stream, so it must
                    // consume exactly its bytes for the following fields to line up.
                    this.images[imageIdx] = new ResourceEntry(null);
                    this.images[imageIdx].read(stream);
                }
            }

            // The string block exists in the file only when hasSounds is set.
            if (this.hasSounds) {
                short stringCount;
                if ((stringCount = stream.readShort()) > 0) {
                    this.strings = new String[stringCount];

                    for(short stringIdx = 0; stringIdx < stringCount; ++stringIdx) {
                        this.strings[stringIdx] = readString(stream);
                    }
                }
            }

            this.clipData = null;
            // A count of zero or below leaves clipData null, which makes collectLogicBoxes and
            // computeKeyFrameBounds refuse to work.
            this.num = stream.readShort();
            if (this.num > 0) {
                // Five shorts per clip, so with num = 3 the array holds 15 shorts and clip 2
                // starts at index 10.
                this.clipData = new short[this.num * 5];
                int pos = 0;

                for(short clipIdx = 0; clipIdx < this.num; ++clipIdx) {
                    this.clipData[pos++] = stream.readShort();
                    this.clipData[pos++] = stream.readShort();
                    this.clipData[pos++] = stream.readShort();
                    this.clipData[pos++] = stream.readShort();
                    this.clipData[pos++] = stream.readShort();
                }
            }

            short actorSlots;
            // Slots are created only for a positive count; with none, actors stays null and every
            // actor lookup returns null.
            if ((actorSlots = stream.readShort()) > 0 && this.actors == null) {
                this.actors = new Animation[actorSlots];
            }

            // The per-actor size table exists only in the shared-file layout and has one int per
            // actor slot.
            if (!this.perActorFiles) {
                this.actorSizes = new int[actorSlots];

                for(short offIdx = 0; offIdx < actorSlots; ++offIdx) {
                    this.actorSizes[offIdx] = stream.readInt();
                }
            }

            // The map count is read even when zero, so imageMaps is always an array after a
            // successful load.
            short imageMapCount = stream.readShort();
            this.imageMaps = new IndexMap[imageMapCount];

            for(int bi = 0; bi < imageMapCount; ++bi) {
                this.imageMaps[bi] = new IndexMap(stream);
            }
        } catch (Exception ex) {
            ok = false;
            System.out.println("[loadAnimManager: " + path + " error " + ex + "]");
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }

        return ok;
    }

    // Loads the frame data of the given actors (all actors when null), either from one shared file or one file per actor.
    private void loadActorFrames(int[] wantedActors) {
        // Nothing can be loaded when the header declared no actor slots.
        if (this.actors == null) {
            return;
        }

        DataInputStream stream = null;
        try {
            // In the shared layout all actor records sit back to back in index order in one file
            // that is read once from start to end, so every actor not wanted must be skipped by
            // its recorded size to keep the stream aligned.
            if (!this.perActorFiles) {
                stream = openStream("/res/ks/" + this.host.path + "_ads.bin");
            }

            for(int actorIdx = 0; actorIdx < this.actors.length; ++actorIdx) {
                int go = 1;
                // A null list selects every actor; otherwise a linear search decides whether this
                // index is wanted.
                if (wantedActors != null) {
                    int found = 0;

                    for(int j = 0; j < wantedActors.length; ++j) {
                        if (wantedActors[j] == actorIdx) {
                            found = 1;
                            break;
                        }
                    }

                    if (found == 0) {
                        go = 0;
                    }
                }

                // In the per-actor layout unwanted actors are skipped without opening anything,
                // and each wanted one opens its own file.
                if (this.perActorFiles) {
                    if (go == 0) {
                        continue;
                    }

                    // For host.path "hero" and actor 3 this opens "/res/ks/hero_ad_3.bin".
                    stream = openStream("/res/ks/" + this.host.path + "_ad_" + actorIdx + ".bin");
                } else if (go == 0) {
                    // Skipping the recorded size moves the shared stream to the start of the next
                    // actor's record.
                    stream.skipBytes(this.actorSizes[actorIdx]);
                    continue;
                }

                if (stream == null) {
                    System.out.println("error dataIn is null");
                }

                short frameTotal = 0;
                int unused = 0;
                short[] frameTable = null;
                short[] keyFrames = null;
                short[] frameData = null;
                short[] durations = null;
                short[] soundTriggers = null;
                byte[] extra = null;
                // An actor record holds, in order: key frame groups with their clip entries,
                // animations with their frames, optional extra bytes and sound triggers, then the
                // image id list.
                short groupCount = stream.readShort();
                // Mode 0 stores clip offsets as shorts; any other mode stores them as signed
                // bytes.
                byte mode = stream.readByte();
                int ti;
                short g;
                short groupLen;
                short nextPos;
                if (groupCount > 0) {
                    // Two shorts per key frame: the start index of its clips in frameTable,
                    // already multiplied by four, and its clip count. Group lengths 2 and 3 give
                    // keyFrames {0, 2, 8, 3} and a frameTable of 20 shorts.
                    keyFrames = new short[groupCount << 1];
                    short keyTotal = 0;
                    int unused1 = 0;
                    short pos = 0;

                    for(g = 0; g < groupCount; ++g) {
                        groupLen = stream.readShort();
                        nextPos = pos++;
                        keyFrames[nextPos] = (short)(keyTotal << 2);
                        nextPos = pos++;
                        keyFrames[nextPos] = groupLen;
                        keyTotal = (short)(keyTotal + groupLen);
                    }

                    // Four shorts per clip entry: clip id, x offset, y offset and a control byte.
                    frameTable = new short[keyTotal << 2];
                    ti = 0;

                    for(g = 0; g < keyTotal; ++g) {
                        frameTable[ti++] = stream.readShort();
                        if (mode == 0) {
                            frameTable[ti++] = stream.readShort();
                            frameTable[ti++] = stream.readShort();
                        } else {
                            frameTable[ti++] = stream.readByte();
                            frameTable[ti++] = stream.readByte();
                        }

                        // Masking with 255 keeps the control byte as 0 to 255 here; readers cast
                        // it back to a signed byte.
                        frameTable[ti++] = (short)(stream.readByte() & 255);
                    }
                }

                // The same counter is reused for the animation count. If no key frames were read,
                // frameTable stays null and no actor is built from this record.
                if ((groupCount = stream.readShort()) > 0) {
                    int unused2 = 0;
                    short durPos = 0;
                    // Two shorts per animation: the start index of its frames in frameData,
                    // already doubled, and its frame count. Counts 4 and 2 give {0, 4, 8, 2} and a
                    // frameData of 12 shorts.
                    durations = new short[groupCount << 1];

                    for(g = 0; g < groupCount; ++g) {
                        short frameCount = stream.readShort();
                        nextPos = durPos++;
                        durations[nextPos] = (short)(frameTotal << 1);
                        nextPos = durPos++;
                        durations[nextPos] = frameCount;
                        frameTotal = (short)(frameTotal + frameCount);
                    }

                    frameData = new short[frameTotal << 1];
                    if (this.extraBytes != 0) {
                        // Extra bytes are kept flat, extraBytes per frame, in frame order.
                        extra = new byte[frameTotal * this.extraBytes];
                    }

                    ti = 0;
                    int bi = 0;

                    for(g = 0; g < frameTotal; ++g) {
                        frameData[ti++] = stream.readShort();
                        frameData[ti++] = stream.readShort();
                        if (this.extraBytes != 0) {
                            switch (this.extraBytes) {
                                case 1:
                                    extra[bi++] = stream.readByte();
                                    break;
                                case 2:
                                    extra[bi++] = stream.readByte();
                                    extra[bi++] = stream.readByte();
                                    break;
                                case 3:
                                    extra[bi++] = stream.readByte();
                                    extra[bi++] = stream.readByte();
                                    extra[bi++] = stream.readByte();
                            }
                        }
                    }

                    // Sound triggers are four shorts each and are read only when the header
                    // enabled sounds and the actor has animations.
                    if (this.hasSounds) {
                        short triggerCount = stream.readShort();
                        soundTriggers = new short[triggerCount << 2];
                        int ti2 = 0;

                        for(short t = 0; t < triggerCount; ++t) {
                            soundTriggers[ti2++] = stream.readShort();
                            soundTriggers[ti2++] = stream.readShort();
                            soundTriggers[ti2++] = stream.readShort();
                            soundTriggers[ti2++] = stream.readShort();
                        }
                    }
                }

                int unused3 = 0;
                short imageIdCount;
                // The image id list is read for every record, even one that yields no actor, so
                // the stream stays aligned.
                short[] imageIds = new short[imageIdCount = stream.readShort()];

                for(int li = 0; li < imageIdCount; ++li) {
                    imageIds[li] = stream.readShort();
                }

                // An already loaded actor is kept as is, even though its record was read again.
                if (frameTable != null && frameData != null && this.actors[actorIdx] == null) {
                    this.actors[actorIdx] = new Animation(this, frameTable, keyFrames, frameData, durations, imageIds, soundTriggers, extra);
                }
            }

            // In the per-actor layout the last opened file is closed here; the shared file is
            // closed by the finally block.
            if (this.perActorFiles && stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception ex) {
            // Errors are only printed; actors finished before the failure stay loaded.
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }

    }

    /**
     * For each image id of the sprite, translates it through the sprite's IndexMap, loads the
     * image from host.pack if it has no data yet, and takes one reference. Calls should be
     * balanced by releaseImages on the same sprite with the same map.
     */
    final void prepareImages(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        short[] imageIds;
        if ((imageIds = sprite.getImageIds()) == null) {
            return;
        }

        IndexMap entry = sprite.imageMap;

        for(int i = 0; i < imageIds.length; ++i) {
            short id = imageIds[i];
            // The map turns an actor-local image id into an index into images.
            if (entry != null) {
                id = entry.lookup(id);
            }

            // Ids outside the images array are skipped without error.
            if (this.images != null && id >= 0 && id < this.images.length) {
                if (this.images[id] != null && this.images[id].getData() == null) {
                    this.images[id].load(this.host.pack);
                }

                if (this.images[id] != null) {
                    this.images[id].retain();
                }
            }
        }

    }

    /**
     * Drops one reference for each image id that prepareImages retained, using the same map lookup
     * so the same entries are hit.
     */
    final void releaseImages(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        short[] imageIds = sprite.getImageIds();
        IndexMap entry = sprite.imageMap;
        if (this.images != null && imageIds != null) {
            for(int i = 0; i < imageIds.length; ++i) {
                short id = imageIds[i];
                if (entry != null) {
                    id = entry.lookup(id);
                }

                if (id < this.images.length && id >= 0) {
                    this.images[id].release();
                }
            }

        }
    }

    /**
     * Loads just this actor's frames on first use and takes one reference per successful call, to
     * be balanced by releaseActor. Returns null for a bad index or when loading produced no actor.
     */
    final Animation getActor(int index) {
        if (this.actors != null && index >= 0 && index < this.actors.length) {
            if (this.actors[index] == null) {
                this.loadActorFrames(new int[]{index});
            }

            if (this.actors[index] != null) {
                this.actors[index].retain();
            }

            return this.actors[index];
        } else {
            return null;
        }
    }

    final void releaseActor(int index) {
        if (this.actors != null && index >= 0 && index < this.actors.length) {
            // When release() returns true the slot is emptied, so a later getActor reads the
            // frames from the file again.
            if (this.actors[index] != null && this.actors[index].release()) {
                this.actors[index] = null;
            }

        }
    }

    /**
     * Drops all loaded data. The header is not read again, so afterwards getActor returns null and
     * only a new instance can draw again.
     */
    public final void clear() {
        this.clipData = null;
        int i;
        if (this.actors != null) {
            for(i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.actors[i].clear();
                    this.actors[i] = null;
                }
            }
        }

        this.actors = null;
        this.actorSizes = null;
        if (this.strings != null) {
            for(i = 0; i < this.strings.length; ++i) {
                this.strings[i] = null;
            }
        }

        this.strings = null;
        if (this.imageMaps != null) {
            for(i = 0; i < this.imageMaps.length; ++i) {
                this.imageMaps[i].reset();
                this.imageMaps[i] = null;
            }
        }

        this.imageMaps = null;
        if (this.images != null) {
            for(i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    this.images[i].clear();
                    this.images[i] = null;
                }
            }

            this.images = null;
        }

    }

    public final IndexMap getImageMap(int index) {
        return this.imageMaps != null && index >= 0 && index < this.imageMaps.length ? this.imageMaps[index] : null;
    }

    // Writes x, y, width and height of each logic box of the given type into out; returns the box count, -1 on bad input or -2 when out is too small.
    public final int collectLogicBoxes(int[] out, int logicType, int actorIdx, int animIdx, int frameIdx, int x, int y) {
        // Works only on actors that are already loaded; this method never loads frames.
        if (this.actors != null && actorIdx < this.actors.length && actorIdx >= 0) {
            Animation actor = this.actors[actorIdx];
            // Logic types 0 to 19 are accepted. A clip matches when its type minus 6410 equals the
            // logic type, so logic type 2 matches clip type 6412.
            if (out != null && logicType >= 0 && logicType <= 19) {
                if (actor != null && this.clipData != null) {
                    // Animation 0 and frame 0 pass without consulting the counts; any other index
                    // must be below getCount or getDuration.
                    if (animIdx >= 0 && (animIdx <= 0 || animIdx < actor.getCount()) && frameIdx >= 0 && (frameIdx <= 0 || frameIdx < actor.getDuration(animIdx))) {
                        // The frame resolves to a key frame index plus flag bits: bit 2 mirrors
                        // the x offset, bit 1 the y offset, and bit 4 swaps the two axes.
                        int baseIdx = actor.getFrameId(animIdx, frameIdx);
                        byte flags = actor.getFrameFlags(animIdx, frameIdx);
                        // clipStart already indexes frameTable directly, so clip entry k starts at
                        // clipStart + 4k.
                        short clipStart = actor.keyFrames[baseIdx << 1];
                        short clipTotal = actor.keyFrames[(baseIdx << 1) + 1];
                        int count = 0;

                        for(int k = 0; k < clipTotal; ++k) {
                            short clipId = actor.frameTable[clipStart + (k << 2)];
                            int ox = actor.frameTable[clipStart + (k << 2) + 1];
                            int oy = actor.frameTable[clipStart + (k << 2) + 2];
                            byte ctrl = (byte)actor.frameTable[clipStart + (k << 2) + 3];
                            // A bad clip id is reported and skipped; the remaining clips are still
                            // checked.
                            if (clipId >= this.num) {
                                System.out.println("clipID - Array index out of bounds");
                            } else {
                                int base = clipId * 5;
                                short clipType = this.clipData[base];
                                short clipW = this.clipData[base + 3];
                                short clipH = this.clipData[base + 4];
                                if (clipType >= 6410 && clipType <= 6665 && clipType - 6410 == logicType) {
                                    if ((flags & 2) != 0) {
                                        ox = -ox;
                                    }

                                    if ((flags & 1) != 0) {
                                        oy = -oy;
                                    }

                                    if ((flags & 4) != 0) {
                                        int tmp = ox;
                                        ox = oy;
                                        oy = tmp;
                                    }

                                    // The clip's own control byte is combined with the frame
                                    // flags; bit 4 of the result means the box lies on its side,
                                    // so width and height swap.
                                    byte tf = Painter.transform(ctrl, flags);
                                    short w = clipW;
                                    short h = clipH;
                                    if ((tf & 4) != 0) {
                                        w = clipH;
                                        h = clipW;
                                    }

                                    // Boxes are centred on their offset: x = 100, ox = 10 and w =
                                    // 20 give bx = 100. Halving uses integer division, so w = 5
                                    // subtracts 2.
                                    int bx = x + (ox - w / 2);
                                    int by = y + (oy - h / 2);
                                    // Each box needs four ints. With out of length 8, a third box
                                    // needs 12 and makes the method return -2, even though the
                                    // first two boxes were already written.
                                    if (out.length < (count + 1) << 2) {
                                        return -2;
                                    }

                                    out[count << 2] = bx;
                                    out[(count << 2) + 1] = by;
                                    out[(count << 2) + 2] = w;
                                    out[(count << 2) + 3] = h;
                                    ++count;
                                }
                            }
                        }

                        return count;
                    } else {
                        System.out.println("actionId or frameId - Array index out of bounds");
                        return -1;
                    }
                } else {
                    System.out.println("null pointer in drawKeyFrame");
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            System.out.println("null pointer or Array index out of bounds in getLogicBox");
            return -1;
        }
    }

    /**
     * Draws every clip of the sprite's current animation frame at x, y, in stored order so later
     * clips cover earlier ones. The sprite's Animation must be loaded, and image clips need their
     * ResourceEntry present; flip adds a horizontal mirror, and clipRect is handed to every
     * painter call.
     */
    public final void drawKeyFrame(Painter painter, Sprite sprite, int x, int y, boolean flip, short[] clipRect) {
        if (sprite == null) {
            return;
        }

        short animIdx = sprite.animIndex;
        short frameIdx = sprite.frameIndex;
        short[] clip = clipRect;
        // Starting at the maximum and clamping to clipTotal - 1 means every clip of the key frame
        // is drawn.
        int lastClip = Integer.MAX_VALUE;
        int unused = 0;
        boolean mirror1 = flip;
        int baseY = y;
        int baseX = x;
        short frame = frameIdx;
        short animNum = animIdx;
        Sprite sp = sprite;
        Painter painter2 = painter;
        AnimData self = this;
        if (sp != null) {
            Animation anim = sp.anim;
            IndexMap entry = sp.imageMap;
            if (anim == null || anim.frameTable == null || anim.keyFrames == null) {
                System.out.println("==[actorData is null in drawKeyFrame]==");
                return;
            }

            if (animNum >= 0 && (animNum <= 0 || animNum < anim.getCount()) && frame >= 0 && (frame <= 0 || frame < anim.getDuration(animNum))) {
                int baseIdx = anim.getFrameId(animNum, frame);
                byte flags = anim.getFrameFlags(animNum, frame);
                if (mirror1) {
                    // The flip is merged with the frame flags through Painter.transform instead of
                    // replacing them.
                    flags = Painter.transform(flags, (byte)2);
                }

                short clipStart = anim.keyFrames[baseIdx << 1];
                short clipTotal = anim.keyFrames[(baseIdx << 1) + 1];
                ResourceEntry img = null;
                if (lastClip >= clipTotal) {
                    lastClip = clipTotal - 1;
                }

                for(int k = 0; k <= lastClip; ++k) {
                    short clipId = anim.frameTable[clipStart + (k << 2)];
                    int ox = anim.frameTable[clipStart + (k << 2) + 1];
                    int oy = anim.frameTable[clipStart + (k << 2) + 2];
                    byte ctrl = (byte)anim.frameTable[clipStart + (k << 2) + 3];
                    if (clipId >= self.num) {
                        System.out.println("clipID - Array index out of bounds");
                    } else {
                        int base = clipId * 5;
                        short clipType = self.clipData[base];
                        short clipX = self.clipData[base + 1];
                        short clipY = self.clipData[base + 2];
                        short clipW = self.clipData[base + 3];
                        short clipH = self.clipData[base + 4];
                        int off = 0;
                        short kind;
                        // Logic box clips (kind 4) are never drawn.
                        if ((kind = classifyClip(clipType)) != 4) {
                            if (kind != 1 && kind != 2 && kind != 3) {
                                if (entry != null) {
                                    // Only image clips go through the map, and the result is used
                                    // as the index into images.
                                    clipType = entry.lookup(clipType);
                                }

                                img = null;
                                if (clipType >= 0 && clipType < self.images.length) {
                                    img = self.images[clipType];
                                }

                                if (img == null) {
                                    // A missing image ends the whole call, so the clips after it
                                    // in this frame are not drawn.
                                    System.out.println("kImg is null in drawKeyFrame");
                                    return;
                                }
                            } else {
                                // For fills, outlines and text, the clip's x and y are not source
                                // coordinates but are packed into one int for the painter: x in
                                // the high 16 bits and y in the low 16. x = 0x00FF and y = 0x8000
                                // give 0x00FF8000, and the mask keeps a negative y from filling
                                // the high half.
                                off = (clipX << 16 & -65536) + (clipY & '\uffff');
                                if (kind == 2) {
                                    ctrl = 0;
                                    // Text id is the clip type minus 6667, so type 6667 is text 0.
                                    // Width and height come from the font, and ctrl is cleared so
                                    // the text itself takes only the frame flags.
                                    clipW = (short)TextRenderer.stringWidth(self.host.texts.getText(clipType - 6667, true));
                                    clipH = (short)TextRenderer.getFontHeight();
                                }
                            }

                            if ((flags & 2) != 0) {
                                ox = -ox;
                            }

                            if ((flags & 1) != 0) {
                                oy = -oy;
                            }

                            if ((flags & 4) != 0) {
                                int tmp = ox;
                                ox = oy;
                                oy = tmp;
                            }

                            byte tf = Painter.transform(ctrl, flags);
                            short drawW = clipW;
                            short drawH = clipH;
                            if ((tf & 4) != 0) {
                                drawW = clipH;
                                drawH = clipW;
                            }

                            // The clip is placed so its offset is its centre, with the rounding
                            // from getOffsetX and getOffsetY.
                            int dx = baseX + (ox - getOffsetX(ctrl, flags, clipW, clipH));
                            int dy = baseY + (oy - getOffsetY(ctrl, flags, clipW, clipH));
                            if (kind == 0) {
                                // Image clips copy the source rectangle clipX, clipY, clipW, clipH
                                // with the combined transform; fills, outlines and text use the
                                // swapped draw size instead.
                                Painter.drawImageClipped(painter2, img.getData(), dx, dy, clipX, clipY, clipW, clipH, tf, clip);
                            } else if (kind == 1) {
                                Painter.fillClipped(painter2, dx, dy, drawW, drawH, off, clip);
                            } else if (kind == 3) {
                                Painter.drawRectBoxClipped(painter2, dx, dy, drawW, drawH, off, clip);
                            } else if (kind == 2) {
                                TextRenderer.drawStringClipped(painter2, self.host.texts.getText(clipType - 6667, true), dx, dy, off, 0, clip);
                            }
                        }
                    }
                }

            } else {
                System.out.println("==[actionId or frameId - Array index out of bounds]==");
            }
        }
    }

    /**
     * Computes the union of the rectangles of all drawable clips of one frame, relative to the
     * sprite origin, and stores it in the sprite's pad fields. Logic boxes are left out, and when
     * no clip qualifies all four fields stay at -32768.
     */
    final void computeKeyFrameBounds(Sprite sprite, int animIdx, int frameIdx, boolean flag) {
        Animation anim;
        if ((anim = sprite.anim) != null && this.clipData != null && anim.frameTable != null) {
            if (animIdx >= 0 && (animIdx <= 0 || animIdx < anim.getCount()) && frameIdx >= 0 && (frameIdx <= 0 || frameIdx < anim.getDuration(animIdx))) {
                int found = 0;
                // -32768 is the smallest short and marks the bounds as unset.
                sprite.padLeft = -32768;
                sprite.padTop = -32768;
                sprite.padRight = -32768;
                sprite.padBottom = -32768;
                int baseIdx = anim.getFrameId(animIdx, frameIdx);
                byte flags = anim.getFrameFlags(animIdx, frameIdx);
                short clipStart = anim.keyFrames[baseIdx << 1];
                short clipTotal = anim.keyFrames[(baseIdx << 1) + 1];

                for(int k = 0; k < clipTotal; ++k) {
                    short clipId = anim.frameTable[clipStart + (k << 2)];
                    int ox = anim.frameTable[clipStart + (k << 2) + 1];
                    int oy = anim.frameTable[clipStart + (k << 2) + 2];
                    byte ctrl = (byte)anim.frameTable[clipStart + (k << 2) + 3];
                    if (clipId >= this.num) {
                        System.out.println("clipID - Array index out of bounds");
                    } else {
                        int base = clipId * 5;
                        short clipType = this.clipData[base];
                        short clipW = this.clipData[base + 3];
                        short clipH = this.clipData[base + 4];
                        short kind;
                        if ((kind = classifyClip(clipType)) != 4) {
                            if (kind == 2) {
                                ctrl = 0;
                                String text;
                                // If the text is missing, the clip keeps the size stored in
                                // clipData.
                                if ((text = this.host.texts.getText(clipType - 6667, true)) != null) {
                                    clipW = (short)TextRenderer.stringWidth(text);
                                    clipH = (short)TextRenderer.getFontHeight();
                                }
                            }

                            if ((flags & 2) != 0) {
                                ox = -ox;
                            }

                            if ((flags & 1) != 0) {
                                oy = -oy;
                            }

                            if ((flags & 4) != 0) {
                                int tmp = ox;
                                ox = oy;
                                oy = tmp;
                            }

                            byte tf = Painter.transform(ctrl, flags);
                            short drawW = clipW;
                            short drawH = clipH;
                            if ((tf & 4) != 0) {
                                drawW = clipH;
                                drawH = clipW;
                            }

                            // The origin is 0, so the bounds are relative to wherever the sprite
                            // is drawn.
                            int dx = 0 + (ox - getOffsetX(ctrl, flags, clipW, clipH));
                            int dy = 0 + (oy - getOffsetY(ctrl, flags, clipW, clipH));
                            int left = dx;
                            int top = dy;
                            int right = dx + drawW;
                            int bottom = dy + drawH;
                            // The first clip sets the box and later ones only widen it. Clips
                            // spanning (-10, -5)-(10, 5) and (0, 0)-(20, 8) give left -10, top -5,
                            // right 20, bottom 8.
                            if (found == 0) {
                                found = 1;
                                // Values are narrowed to short and wrap outside -32768 to 32767.
                                sprite.padLeft = (short)left;
                                sprite.padTop = (short)top;
                                sprite.padRight = (short)right;
                                sprite.padBottom = (short)bottom;
                            } else {
                                if (left < sprite.padLeft) {
                                    sprite.padLeft = (short)left;
                                }

                                if (top < sprite.padTop) {
                                    sprite.padTop = (short)top;
                                }

                                if (right > sprite.padRight) {
                                    sprite.padRight = (short)right;
                                }

                                if (bottom > sprite.padBottom) {
                                    sprite.padBottom = (short)bottom;
                                }
                            }
                        }
                    }
                }

            } else {
                System.out.println("actionId or frameId - Array index out of bounds");
            }
        } else {
            System.out.println("null pointer in getKeyFrameBounds");
        }
    }

    /**
     * Returns half the clip width, or half its height when the combined transform swaps axes. For
     * frame flags 2, 3, 5 and 7 it adds one before halving, so an odd width of 5 gives 2 normally
     * and 3 when mirrored.
     */
    private static int getOffsetX(byte ctrl, byte flags, int w, int h) {
        byte tf = Painter.transform(ctrl, flags);
        if ((tf & 4) != 0) {
            w = h;
        }

        int extra = 0;
        if (flags == 2 || flags == 5 || flags == 3 || flags == 7) {
            extra = 1;
        }

        return (w + extra) / 2;
    }

    /**
     * Same as getOffsetX for the vertical axis, adding one before halving for frame flags 1, 3, 6
     * and 7.
     */
    private static int getOffsetY(byte ctrl, byte flags, int w, int h) {
        byte tf = Painter.transform(ctrl, flags);
        if ((tf & 4) != 0) {
            h = w;
        }

        int extra = 0;
        if (flags == 1 || flags == 6 || flags == 3 || flags == 7) {
            extra = 1;
        }

        return (h + extra) / 2;
    }

    /**
     * Only the shared-file layout is loaded up front, in one pass over all actors; in the
     * per-actor layout frames are read by getActor.
     */
    public final void preload() {
        if (!this.perActorFiles) {
            this.loadActorFrames(null);
        }

    }

    /**
     * Frees every loaded actor whose reference count is zero or below, such as actors loaded by
     * preload and never requested.
     */
    public final void releaseUnused() {
        if (this.actors == null) {
            return;
        }

        for(int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].getRefCount() <= 0) {
                this.actors[i].clear();
                this.actors[i] = null;
            }
        }

    }

    // 0 image, 1 filled rect, 2 text, 3 rect outline, 4 logic box
    static final short classifyClip(int id) {
        // Thresholds in use: 6408 is an image, 6409 an outline, 6500 a logic box, 6666 a fill, and
        // 7000 is text id 333.
        if (id < 6409) {
            return 0;
        } else if (id < 6410) {
            return 3;
        } else if (id <= 6665) {
            return 4;
        } else if (id == 6666) {
            return 1;
        } else {
            return (short)(id >= 6667 ? 2 : -1);
        }
    }

    /**
     * Leaves host null and loads nothing.
     */
    public AnimData() {
    }

    /**
     * Looks the path up as a classpath resource through Runtime's class. If the resource is
     * absent, the returned stream wraps null rather than being null, so the failure shows on the
     * first read.
     */
    public static DataInputStream openStream(String path) {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return stream;
    }

    /**
     * Reads the whole resource into memory and then copies out a slice. With offset 0 and a
     * negative length the full content is returned; offset 10 and length -1 on 100 bytes return
     * the last 90. Returns null if opening fails or an exception occurs before the copy.
     */
    public static byte[] readResourceBytes(String path, int offset, int length) {
        byte[] data = null;
        DataInputStream stream = null;

        try {
            if ((stream = openStream(path)) == null) {
                return null;
            }

            int size;
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reading stops once read() returns 0 or -1.
            while((size = stream.read(buf)) > 0) {
                all.write(buf, 0, size);
            }

            data = all.toByteArray();
            if (offset > 0 || length >= 0) {
                byte[] part = new byte[length < 0 ? data.length - offset : length];
                System.arraycopy(data, offset, part, 0, part.length);
                data = part;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }

        }

        return data;
    }

    /**
     * Reads a short length prefix, then fills the array. When an array is passed in, its own
     * length decides how many bytes are read and the prefix is only consumed, so the caller's
     * array must match the stored length.
     */
    public static byte[] readByteArray(byte[] arr, DataInputStream stream) throws IOException {
        short len = stream.readShort();
        byte[] result = arr;
        if (arr == null) {
            result = new byte[len];
        }

        for(int i = 0; i < result.length; ++i) {
            result[i] = stream.readByte();
        }

        return result;
    }

    /**
     * Same scheme as readByteArray, with shorts: a passed-in array's length decides how many
     * values are read.
     */
    public static short[] readShortArray(short[] arr, DataInputStream stream) throws IOException {
        short len = stream.readShort();
        short[] result = arr;
        if (arr == null) {
            result = new short[len];
        }

        for(int i = 0; i < result.length; ++i) {
            result[i] = stream.readShort();
        }

        return result;
    }

    /**
     * The length prefix here is an int, and a new array is always allocated.
     */
    public static int[] readIntArray(int[] arr, DataInputStream stream) throws IOException {
        int len = stream.readInt();
        int[] result = null;
        result = new int[len];

        for(int i = 0; i < result.length; ++i) {
            result[i] = stream.readInt();
        }

        return result;
    }

    /**
     * Any non-zero byte reads as true.
     */
    public static boolean readBoolean(DataInputStream stream) throws IOException {
        byte value;
        return (value = stream.readByte()) != 0;
    }

    /**
     * Reads a length-prefixed modified UTF-8 string; on failure it prints the error and returns
     * null.
     */
    public static String readString(DataInputStream stream) {
        String result = null;

        try {
            result = stream.readUTF();
        } catch (Exception ex) {
            Throwable t = ex;
            ex.printStackTrace();
            t.getMessage();
        }

        return result;
    }

    /**
     * Writes the layout readShortArray reads. The length is cast to short, so arrays longer than
     * 32767 get a wrong prefix.
     */
    public static void writeShortArray(short[] arr, DataOutputStream stream) throws IOException {
        stream.writeShort((short)arr.length);

        for(int i = 0; i < arr.length; ++i) {
            stream.writeShort(arr[i]);
        }

    }

    /**
     * Writes the layout readByteArray reads, with the same short length prefix.
     */
    public static void writeByteArray(byte[] arr, DataOutputStream stream) throws IOException {
        stream.writeShort((short)arr.length);

        for(int i = 0; i < arr.length; ++i) {
            stream.writeByte(arr[i]);
        }

    }

    /**
     * Writes 1 or 0, matching readBoolean.
     */
    public static void writeBoolean(boolean value, DataOutputStream stream) throws IOException {
        stream.writeByte(value ? 1 : 0);
    }

    /**
     * XOR with 255 flips every bit of each byte in place, so applying it twice restores the
     * original array.
     */
    public static void invertBytes(byte[] arr) {
        for(int i = 0; i < arr.length; ++i) {
            arr[i] ^= 255;
        }

    }
}
