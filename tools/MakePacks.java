import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes the game's data files into src/main/resources from the plain data files in tools/packs/.
 * Run from the repository root: java tools/MakePacks.java
 *
 * tools/packs/packs.txt lists every chunk as "file chunk kind [data file]". The chunk is a number,
 * a range such as 0-18, or "-" for a file that is not a pack. Chunks a pack does not list are
 * written empty (0 bytes). A pack is a u16 count N, N u32 offsets and the N-1 entries back to
 * back, all little-endian.
 */
public class MakePacks {

    static final Path IN = Path.of("tools/packs");
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        for (String line : Files.readAllLines(IN.resolve("packs.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            String name = f[0], kind = f[2], data = f.length > 3 ? f[3] : null;
            if (f[1].equals("-")) {
                Files.write(OUT.resolve(name), chunk(kind, data, 0));
                continue;
            }
            String[] range = f[1].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            for (int i = first; i <= last; i++) {
                packs.computeIfAbsent(name, k -> new TreeMap<>()).put(i, chunk(kind, data, i));
            }
        }
        for (Map.Entry<String, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
            Files.write(OUT.resolve(pack.getKey()), pack(pack.getValue()));
        }
    }

    static byte[] pack(TreeMap<Integer, byte[]> chunks) {
        int count = chunks.lastKey() + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, count + 1, 2);
        int offset = 0;
        for (int i = 0; i <= count; i++) {
            le(out, offset, 4);
            if (i < count && chunks.containsKey(i)) {
                offset += chunks.get(i).length;
            }
        }
        for (byte[] b : chunks.values()) {
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    static byte[] chunk(String kind, String data, int index) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (kind) {
            case "sine":
                for (int i = 0; i < 256; i++) {
                    le(out, (int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)), 4);
                }
                break;
            case "bytes":
                arrays(out, data, 1);
                break;
            case "shorts":
                arrays(out, data, 2);
                break;
            case "ints":
                arrays(out, data, 4);
                break;
            case "text":
                text(out, data);
                break;
            case "midi":
                midi(out, 60 + index);
                break;
            case "raw":
                for (int v : numbers(Files.readAllLines(IN.resolve(data)))) {
                    out.write(v);
                }
                break;
            case "sprite":
                sprite(out, false);
                break;
            case "objects":
                sprite(out, true);
                break;
            case "font":
                // One blank 12-pixel glyph for U+3000: narrow width 6, wide width 12, 12 rows of 2 bytes.
                out.writeBytes(new byte[]{6, 12, 1, 0, 0, 0x30});
                out.writeBytes(new byte[12 * 2]);
                break;
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
        return out.toByteArray();
    }

    /**
     * One array per line: a name, then its values (decimal or 0x hex, v*n for n times v); # starts
     * a comment line.
     */
    static void arrays(ByteArrayOutputStream out, String data, int size) throws Exception {
        List<String> lines = Files.readAllLines(IN.resolve(data)).stream()
                .map(String::trim).filter(s -> !s.isEmpty() && !s.startsWith("#")).toList();
        out.write(lines.size());
        for (String line : lines) {
            List<Integer> v = numbers(List.of(line.replaceFirst("^\\S+", "")));
            out.write(v.size());
            for (int x : v) {
                le(out, x, size);
            }
        }
    }

    /** The numbers of the lines (decimal or 0x hex, v*n for n times v); # starts a comment line. */
    static List<Integer> numbers(List<String> lines) {
        List<Integer> v = new java.util.ArrayList<>();
        for (String line : lines) {
            if (line.trim().startsWith("#")) {
                continue;
            }
            for (String t : line.trim().split("[\\s,]+")) {
                if (!t.isEmpty()) {
                    String[] r = t.split("\\*");
                    for (int n = r.length > 1 ? Integer.parseInt(r[1]) : 1; n > 0; n--) {
                        v.add(Long.decode(r[0]).intValue());
                    }
                }
            }
        }
        return v;
    }

    /** Lines "id<TAB>text"; \n, \t and \\ are escapes; ids not listed are empty strings. */
    static void text(ByteArrayOutputStream out, String data) throws Exception {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(IN.resolve(data), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            if (tab > 0 && Character.isDigit(line.charAt(0))) {
                String s = line.substring(tab + 1)
                        .replace("\\\\", "\u0000").replace("\\n", "\n").replace("\\t", "\t").replace('\u0000', '\\');
                texts.put(Integer.parseInt(line.substring(0, tab)), s);
            }
        }
        for (int id = 0; id <= texts.lastKey(); id++) {
            out.writeBytes(texts.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
    }

    /** A format-0 MIDI file with one short note. */
    static void midi(ByteArrayOutputStream out, int note) {
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        out.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        out.writeBytes(new byte[]{'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        out.writeBytes(track);
    }

    /**
     * The blank placeholder sprite: 16 modules of 1x1, 256 frames each holding module 0, 64
     * animations each showing frame 0 for 1 tick, one transparent colour, 1 byte per pixel.
     * With solid (sheet 12, map tiles and objects), module 1 is a 32x32 collision box (type 255
     * in the module type table: solid and never drawn) and frame 16 holds it: the map object that
     * blocks the way. Frame 28 holds it too: an object a car breaks (GameState.collidesWithSprite,
     * groups 28..39), after which it shows animation 16, which is frame 0 and lets cars by.
     */
    static void sprite(ByteArrayOutputStream out, boolean solid) {
        byte[] sizes = filled(16, 1);
        sizes[1] = (byte) (solid ? 32 : 1);
        le(out, solid ? 0x80 : 0, 4);
        le(out, 16, 2);
        out.writeBytes(sizes);                                 // module widths
        out.writeBytes(sizes);                                 // module heights
        if (solid) {
            byte[] types = new byte[16 * 2];                   // module types, then 16 unused bytes
            types[1] = -1;
            out.writeBytes(types);
        }
        le(out, 256, 2);
        byte[] fmodules = new byte[256 * 4];                   // fmodules: module, x, y, flags
        fmodules[16] = (byte) (solid ? 1 : 0);
        fmodules[28] = (byte) (solid ? 1 : 0);
        out.writeBytes(fmodules);
        le(out, 256, 2);
        out.writeBytes(filled(256, 1));                        // one fmodule per frame
        le(out, 64, 2);
        out.writeBytes(new byte[64]);                          // aframes: frame 0
        out.writeBytes(filled(64, 1));                         // duration 1
        out.writeBytes(new byte[64 * 3]);                      // dx, dy, flags
        le(out, 64, 2);
        out.writeBytes(filled(64, 1));                         // one aframe per animation
        le(out, 0x01000000, 4);                                // indexed image block follows
        le(out, 0x8888, 2);                                    // ARGB8888 palette
        out.writeBytes(new byte[]{1, 1, 0, 0, 0, 0});          // 1 palette of 1 transparent colour
        le(out, 0x5602, 2);                                    // 1 byte per pixel
        for (int m = 0; m < 16; m++) {
            out.writeBytes(new byte[]{1, 0, 0});               // 1 byte: colour 0
        }
    }

    static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    static void le(ByteArrayOutputStream out, int v, int size) {
        for (int i = 0; i < size; i++) {
            out.write(v >> 8 * i);
        }
    }
}
