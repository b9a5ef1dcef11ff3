/*
 * Converts the text sources in one directory into binary resources in another. main picks a
 * handler by file name. locale and config return bytes that are written at once. tuning and art
 * instead store numbered resources in the shared files map. Only after every source is read does
 * main build the r0 index from that map and write each numbered resource, so the index covers
 * everything the handlers stored.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable files of src/main/data into the resource files the MIDlet reads.
 *   l0.txt, l1.txt ...  -> l0, l1 ...   (locale code, language name, 196 offsets, 196 strings)
 *   p.txt               -> p            (config: a byte key, then its value)
 *   p-NAME.txt          -> ../p-NAME/p  (other configs, to put into a copy of the jar)
 *   tuning.txt          -> 149, 150, 151 (tuning tables: a row of 6 bytes per value, one per level)
 *   art.txt             -> blank placeholder images (PNG), sprites and silent sounds (WAV)
 *   and r0, the index of all numbered resources: entry i < 0 is a file named i of -entry bytes.
 * Usage: java src/build/MakeData.java SOURCE_DIR OUTPUT_DIR
 */
public class MakeData {
    /**
     * STRINGS is the fixed number of string slots per locale; ENTRIES is the number of ints in r0,
     * so r0 is always 157 * 4 = 628 bytes.
     */
    static final int STRINGS = 196, ENTRIES = 157;
    static File out;
    /**
     * Resource id to bytes, filled by tuning and art; a second put with the same id replaces the
     * first, and the TreeMap writes files in id order.
     */
    static TreeMap<Integer, byte[]> files = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // src must be an existing directory; each name matches at most one branch, and unmatched
        // files are skipped.
        for (File f : src.listFiles()) {
            String name = f.getName();
            List<String> lines = read(f);
            if (name.matches("l\\d+\\.txt")) {
                write(new File(out, name.substring(0, name.length() - 4)), locale(lines));
            } else if (name.equals("p.txt")) {
                write(new File(out, "p"), config(lines));
            } else if (name.matches("p-.+\\.txt")) {
                // Goes beside the output directory: with OUTPUT_DIR build/res, p-demo.txt becomes
                // build/p-demo/p.
                write(new File(out.getParentFile(), name.substring(0, name.length() - 4) + "/p"), config(lines));
            } else if (name.equals("tuning.txt")) {
                tuning(lines);
            } else if (name.equals("art.txt")) {
                art(lines);
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        // Ids 0 to 155 only; a stored file of 18 bytes gives -18, and a missing id gives 628, r0's
        // own length.
        for (int i = 0; i < ENTRIES - 1; i++) {
            // a resource of its own file, or an empty one at the end of r0's index
            d.writeInt(files.containsKey(i) ? -files.get(i).length : ENTRIES * 4);
        }
        // The last entry is always 628, even if id 156 is in the map.
        d.writeInt(ENTRIES * 4);
        write(new File(out, "r0"), index.toByteArray());
        for (Integer id : files.keySet()) {
            write(new File(out, "" + id), files.get(id));
        }
    }

    /**
     * Drops blank lines and lines whose first character is '#'; kept lines are not trimmed.
     */
    static List<String> read(File f) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void write(File f, byte[] data) throws IOException {
        // Needed for the p-NAME/p targets, whose directory does not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    // first line: locale code of 5 chars and the language's name; then "id text"
    static byte[] locale(List<String> lines) throws IOException {
        // Splits at the first space only, so the language name may contain spaces.
        String[] head = lines.get(0).split(" ", 2);
        String[] strings = new String[STRINGS];
        // Ids absent from the source become empty strings; an id of 196 or more throws, and a
        // repeated id keeps its last text.
        java.util.Arrays.fill(strings, "");
        for (String line : lines.subList(1, lines.size())) {
            String[] kv = line.split(" ", 2);
            strings[Integer.parseInt(kv[0])] = kv.length > 1 ? kv[1] : "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeUTF(head[0]);
        a.writeUTF(head[1]);
        // Absolute offset of the first string: with head "en_GB English", 7 + 9 bytes of UTF
        // records plus 784 offset bytes give 800.
        int start = all.size() + STRINGS * 4;
        for (String s : strings) {
            // Each offset points at the start of a writeUTF record (2-byte length, then modified
            // UTF-8).
            a.writeInt(start + body.size());
            b.writeUTF(s);
        }
        a.write(body.toByteArray());
        return all.toByteArray();
    }

    // "key value": 3 and 6 are switches (true/false), the others texts
    static byte[] config(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (String line : lines) {
            String[] kv = line.split(" ", 2);
            int key = Integer.parseInt(kv[0]);
            // A single byte, so only keys 0 to 255 survive unchanged.
            d.writeByte(key);
            if (key == 3 || key == 6) {
                // Any value other than "true", ignoring case, is stored as false.
                d.writeBoolean(Boolean.parseBoolean(kv[1].trim()));
            } else {
                d.writeUTF(kv[1]);
            }
        }
        return bytes.toByteArray();
    }

    // "table ID" starts a table; each following line "name: v1 .. v6" is one row
    static void tuning(List<String> lines) {
        // A row line before the first "table" line finds table null and throws.
        ByteArrayOutputStream table = null;
        int id = 0;
        for (String line : lines) {
            if (line.startsWith("table ")) {
                table = new ByteArrayOutputStream();
                id = Integer.parseInt(line.substring(6).trim());
            } else {
                for (String v : line.substring(line.indexOf(':') + 1).trim().split("\\s+")) {
                    // ByteArrayOutputStream keeps only the low 8 bits: 300 becomes 44 and -1
                    // becomes 255.
                    table.write(Integer.parseInt(v));
                }
                // A snapshot is stored after every row, so the last one holds the whole table; a
                // table with no rows gets no entry.
                files.put(id, table.toByteArray());
            }
        }
    }

    // image ID W H COLOUR | sprite ID, then its frame/anim/point lines | sound ID
    static void art(List<String> lines) throws IOException {
        ByteArrayOutputStream frames = null, anims = null, points = null;
        int frameCount = 0, animCount = 0, pointCount = 0, sprite = -1;
        lines = new ArrayList<>(lines);
        // The sentinel line forces the last sprite to be stored, since a sprite is written only
        // when a line that is not frame, anim or point follows it. The copy leaves the caller's
        // list unchanged.
        lines.add("end");
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (sprite >= 0 && !w[0].equals("frame") && !w[0].equals("anim") && !w[0].equals("point")) {
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                // Each count is one byte and wraps above 255.
                s.write(frameCount);
                s.write(frames.toByteArray());
                s.write(animCount);
                s.write(anims.toByteArray());
                s.write(pointCount);
                s.write(points.toByteArray());
                files.put(sprite, s.toByteArray());
                sprite = -1;
            }
            switch (w[0]) {
                case "image": {
                    // For example, "image 12 16 8 FF0000" stores a solid red 16 by 8 PNG as
                    // resource 12. TYPE_INT_RGB ignores any alpha digits.
                    BufferedImage img = new BufferedImage(Integer.parseInt(w[2]), Integer.parseInt(w[3]), BufferedImage.TYPE_INT_RGB);
                    for (int x = 0; x < img.getWidth(); x++)
                        for (int y = 0; y < img.getHeight(); y++)
                            img.setRGB(x, y, Integer.parseInt(w[4], 16));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(img, "png", png);
                    files.put(Integer.parseInt(w[1]), png.toByteArray());
                    break;
                }
                case "sprite":
                    // An open sprite has already been stored by the check above, because "sprite"
                    // is none of frame, anim or point.
                    sprite = Integer.parseInt(w[1]);
                    frames = new ByteArrayOutputStream();
                    anims = new ByteArrayOutputStream();
                    points = new ByteArrayOutputStream();
                    frameCount = animCount = pointCount = 0;
                    break;
                case "frame": { // W H OFFSET_X OFFSET_Y COLOUR [LABEL]
                    // Each frame takes 12 bytes plus its label: four shorts, an int colour and a
                    // UTF label.
                    DataOutputStream d = new DataOutputStream(frames);
                    for (int i = 1; i <= 4; i++)
                        d.writeShort(Integer.parseInt(w[i]));
                    d.writeInt(Integer.parseInt(w[5], 16));
                    d.writeUTF(w.length > 6 ? w[6] : "");
                    frameCount++;
                    break;
                }
                case "anim": { // FRAME:MS ...
                    DataOutputStream d = new DataOutputStream(anims);
                    // "anim 0:100 1:100" gives 7 bytes: the count 2, then a byte frame and a short
                    // time in milliseconds for each pair.
                    d.writeByte(w.length - 1);
                    for (int i = 1; i < w.length; i++) {
                        String[] fm = w[i].split(":");
                        d.writeByte(Integer.parseInt(fm[0]));
                        d.writeShort(Integer.parseInt(fm[1]));
                    }
                    animCount++;
                    break;
                }
                case "point": { // FRAME X Y
                    DataOutputStream d = new DataOutputStream(points);
                    // Each point takes 5 bytes: a byte frame and two shorts.
                    d.writeByte(Integer.parseInt(w[1]));
                    d.writeShort(Integer.parseInt(w[2]));
                    d.writeShort(Integer.parseInt(w[3]));
                    pointCount++;
                    break;
                }
                case "sound": { // a silent placeholder: 0.1 s of 8 kHz 8-bit mono WAV
                    ByteArrayOutputStream wav = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(wav);
                    // At 8000 samples per second, 800 samples last 0.1 s.
                    int samples = 800;
                    d.writeBytes("RIFF");
                    // WAV fields are little-endian and DataOutputStream writes big-endian, hence
                    // reverseBytes. The RIFF size is the file length minus 8: 844 - 8 = 836.
                    d.writeInt(Integer.reverseBytes(36 + samples));
                    d.writeBytes("WAVEfmt ");
                    d.writeInt(Integer.reverseBytes(16));
                    d.writeShort(Short.reverseBytes((short) 1));
                    d.writeShort(Short.reverseBytes((short) 1));
                    d.writeInt(Integer.reverseBytes(8000));
                    // The byte rate equals the sample rate for one channel of 1-byte samples; the
                    // block align that follows is 1.
                    d.writeInt(Integer.reverseBytes(8000));
                    d.writeShort(Short.reverseBytes((short) 1));
                    d.writeShort(Short.reverseBytes((short) 8));
                    d.writeBytes("data");
                    d.writeInt(Integer.reverseBytes(samples));
                    for (int i = 0; i < samples; i++)
                        d.writeByte(128);
                    files.put(Integer.parseInt(w[1]), wav.toByteArray());
                    break;
                }
                default:
                    // Unknown keywords, including the sentinel "end", are ignored.
                    break;
            }
        }
    }
}
