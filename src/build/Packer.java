import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds every game resource from the text sources in src/main/data (build step, not game code).
 * Usage: java Packer.java <data dir> <output dir>.
 *
 * Typed sources (lut.txt, enemies.txt, qy.txt, music.txt, level records): each line holds groups
 * "type values..." (a word ending in ':' is a label and is skipped). '#' starts a comment, a
 * trailing '\' joins the next line. u8 s8 s16 s32 s64 bool utf T (a /qy string) write each value;
 * B[] (Entity.readBytes: s16 count), S[] I[] L[] (s8 count) and Z[] (s16 count) write the group's
 * values as one counted array; B[][] S[][] I[][] write an s8 row count, rows split by '/'.
 * Values: numbers (decimal, 0x hex, sums and products such as 3*16384+512) or "strings"
 * (escapes \n \" \\); x^n stands for n copies of x (also of the row separator '/').
 * "def name fields..." defines a macro: a line "name a b ..." is its fields with $1, $2 ... = a, b
 * and $* = the arguments after the numbered ones.
 */
public class Packer {
    static Path src, out;
    static final List<String> pakNames = new ArrayList<>();
    static final List<byte[]> pakData = new ArrayList<>();
    static final List<String> logoNames = new ArrayList<>();
    static final List<byte[]> logoData = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        src = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        pak("lut_s60.dat", typed(read("lut.txt")));
        pak("Enemies.dat", typed(read("enemies.txt")));
        jar("qy", typed(read("qy.txt")));
        jar("lang.dat", lang());
        typed(read("levels/defs.txt"));
        for (int n = 1; Files.exists(src.resolve("levels/level" + n + ".txt")); n++) {
            level(n);
        }
        art();
        music();
        writePak();
    }

    /**
     * levels/levelN.txt gives levelN.dat and levelN.lay. Lines: "stage s", "mode m", "monsters n"
     * (header), "map cols rows", "floor height", "platform col row length" (tiles: row 0 is the
     * bottom), then the sections "objects", "drops", "templates", "triggers", one record per line
     * (typed fields or a macro from levels/defs.txt; a drop is "type param"). "@name" at the start
     * of a record names its number within its section; "@name" elsewhere stands for that number.
     * The room link matrix follows the sections (see rooms).
     */
    static void level(int n) throws IOException {
        List<String> text = lines(read("levels/level" + n + ".txt"));
        Map<String, String> labels = new HashMap<>();
        String section = null;
        int number = 0;
        for (String line : text) {
            List<String> t = tokens(line);
            if (!t.isEmpty() && SECTIONS.contains(t.get(0))) {
                section = t.get(0);
                number = 0;
            } else if (!t.isEmpty() && section != null) {
                if (t.get(0).startsWith("@")) {
                    labels.put(t.get(0), String.valueOf(number));
                }
                number++;
            }
        }
        int[] head = new int[3];
        int[][] map = null;
        section = null;
        Map<String, ByteArrayOutputStream> body = new HashMap<>();
        Map<String, Integer> count = new HashMap<>();
        for (String line : text) {
            List<String> t = new ArrayList<>(tokens(line));
            if (!t.isEmpty() && t.get(0).startsWith("@")) {
                t.remove(0);
            }
            for (int i = 0; i < t.size(); i++) {
                if (t.get(i).startsWith("@")) {
                    if (!labels.containsKey(t.get(i))) {
                        throw new IllegalArgumentException("level" + n + ": unknown label: " + line);
                    }
                    t.set(i, labels.get(t.get(i)));
                }
            }
            if (t.isEmpty()) {
                continue;
            }
            String k = t.get(0);
            if (SECTIONS.contains(k)) {
                section = k;
                body.put(k, new ByteArrayOutputStream());
                count.put(k, 0);
            } else if (section != null) {
                record(new DataOutputStream(body.get(section)), section.equals("drops") ? List.of("s8", t.get(0), t.get(1)) : t, line);
                count.merge(section, 1, Integer::sum);
            } else {
                int[] v = new int[t.size()];
                for (int i = 1; i < t.size(); i++) {
                    v[i] = (int) value(t.get(i), -128, 32767, line);
                }
                switch (k) {
                    case "stage" -> head[0] = v[1];
                    case "mode" -> head[1] = v[1];
                    case "monsters" -> head[2] = v[1];
                    case "map" -> {
                        map = new int[v[1]][v[2]];
                        for (int[] col : map) {
                            java.util.Arrays.fill(col, -1);
                        }
                    }
                    case "floor" -> {
                        for (int[] col : map) {
                            for (int r = 0; r < v[1]; r++) {
                                col[r] = r == v[1] - 1 ? 0 : 1;
                            }
                        }
                    }
                    case "platform" -> {
                        for (int c = v[1]; c < v[1] + v[3]; c++) {
                            map[c][v[2]] = 2;
                        }
                    }
                    default -> throw new IllegalArgumentException("level" + n + ": " + line);
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(0);
        o.writeUTF("");
        o.writeUTF("");
        for (int h : head) {
            o.writeByte(h);
        }
        o.writeShort(map.length);
        o.writeShort(map[0].length);
        for (int[] col : map) {
            for (int r = col.length - 1; r >= 0; r--) {
                o.writeByte(col[r]);
            }
        }
        for (String k : SECTIONS) {
            o.writeByte(count(count.getOrDefault(k, 0), 127, "level" + n + " " + k));
            if (body.containsKey(k)) {
                o.write(body.get(k).toByteArray());
            }
        }
        // The room links (Unit.steerTowards): the ground (room 0) leads into every platform by a
        // jump up (way 4); a platform's link 0 means off its nearer end, down to the ground.
        int rooms = rooms(map);
        o.writeByte(1);
        o.writeByte(count(rooms, 127, "level" + n + " rooms"));
        for (int from = 0; from < rooms; from++) {
            for (int to = 0; to < rooms; to++) {
                if (from == 0 && to != 0) {
                    o.writeByte(to);
                    o.writeByte(4);
                } else if (from != to) {
                    o.writeByte(0);
                }
            }
        }
        pak("level" + n + ".dat", bytes.toByteArray());
        // The background layer: as large as the map, every cell empty (255). Stage types 4, 6, 7 read none.
        if (head[0] != 4 && head[0] != 6 && head[0] != 7) {
            bytes.reset();
            o.writeShort(map.length);
            o.writeShort(map[0].length);
            for (int i = map.length * map[0].length; i > 0; i--) {
                o.writeByte(255);
            }
            pak("level" + n + ".lay", bytes.toByteArray());
        }
    }

    /**
     * The rooms Game.cLoadLevelData finds: the ground, then every run of tiles above a column's
     * ground, row by row from the bottom and left to right.
     */
    static int rooms(int[][] map) {
        int rooms = 1;
        boolean[] ground = new boolean[map.length];
        java.util.Arrays.fill(ground, true);
        for (int r = 0; r < map[0].length - 1; r++) {
            for (int c = 0; c < map.length; c++) {
                if (map[c][r] >= 0 && !ground[c]) {
                    rooms++;
                    while (c + 1 < map.length && map[c + 1][r] >= 0) {
                        c++;
                    }
                } else if (map[c][r] >= 0) {
                    ground[c] = map[c][r + 1] >= 0;
                }
            }
        }
        return rooms;
    }

    static String read(String name) throws IOException {
        return Files.readString(src.resolve(name), StandardCharsets.UTF_8);
    }

    static void pak(String name, byte[] data) {
        pakNames.add(name);
        pakData.add(data);
    }

    static void jar(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /**
     * /resource0.pak: short base, short count, per entry UTF name, long offset, int size; entry i is
     * the file /i, its first byte + 8. /logo.pak the same with int offsets and short sizes, entries /_i.
     */
    static void writePak() throws IOException {
        index("resource0.pak", "", pakNames, pakData, true);
        if (!logoNames.isEmpty()) {
            index("logo.pak", "_", logoNames, logoData, false);
        }
    }

    static void index(String file, String prefix, List<String> names, List<byte[]> data, boolean wide) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(bytes);
        index.writeShort(0);
        index.writeShort(names.size());
        long offset = 0;
        for (int i = 0; i < names.size(); i++) {
            byte[] d = data.get(i).clone();
            index.writeUTF(names.get(i));
            if (wide) {
                index.writeLong(offset);
                index.writeInt(d.length);
            } else {
                index.writeInt((int) offset);
                index.writeShort(count(d.length, 32767, file + " " + names.get(i)));
            }
            offset += d.length;
            d[0] += 8;
            jar(prefix + i, d);
        }
        jar(file, bytes.toByteArray());
    }

    /**
     * art.txt: "name width height [0xRRGGBB]" is one PNG, filled or transparent: a pak entry, or a
     * JAR-root file for "/name", or an entry of /logo.pak for "logo.pak/name"; "g<id> frames width height [0xRRGGBB]" stands for
     * the pak entries g<id>_0.png .. g<id>_<frames-1>.png.
     */
    static void art() throws IOException {
        for (String line : lines(read("art.txt"))) {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            boolean group = !t[0].contains(".");
            int a = group ? 1 : 0;
            BufferedImage img = new BufferedImage(Integer.parseInt(t[a + 1]), Integer.parseInt(t[a + 2]), BufferedImage.TYPE_INT_ARGB);
            if (t.length > a + 3) {
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(Integer.decode(t[a + 3])));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            if (group) {
                for (int k = 0; k < Integer.parseInt(t[1]); k++) {
                    pak(t[0] + "_" + k + ".png", png.toByteArray());
                }
            } else if (t[0].startsWith("/")) {
                jar(t[0].substring(1), png.toByteArray());
            } else if (t[0].startsWith("logo.pak/")) {
                logoNames.add(t[0].substring(9));
                logoData.add(png.toByteArray());
            } else {
                pak(t[0], png.toByteArray());
            }
        }
    }

    /** lang.txt: "id text" lines; /lang.dat (read by Entity.loadBundle) = s16 count, then every id's text as UTF ("" when not listed). */
    static byte[] lang() throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : read("lang.txt").replace("\r", "").split("\n")) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            int id = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
            if (id < texts.size()) {
                throw new IllegalArgumentException("lang.txt: id out of order: " + line);
            }
            while (texts.size() <= id) {
                texts.add("");
            }
            texts.set(id, sp < 0 ? "" : line.substring(sp + 1).replace("\\\\", "\u0000").replace("\\n", "\n").replace('\u0000', '\\'));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(texts.size());
        for (String t : texts) {
            o.writeUTF(t);
        }
        return bytes.toByteArray();
    }

    /** music.txt: the file names on its first line, then the bytes each of them holds (typed lines). */
    static void music() throws IOException {
        String text = read("music.txt").replaceAll("(?m)^#.*\n", "");
        byte[] data = typed(text.substring(text.indexOf('\n')));
        for (String name : text.substring(0, text.indexOf('\n')).trim().split("\\s+")) {
            pak(name, data);
        }
    }

    static byte[] typed(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (String line : lines(text)) {
            record(o, tokens(line), line);
        }
        return bytes.toByteArray();
    }

    static List<String> lines(String text) {
        return List.of(text.replace("\r", "").replace("\\\n", " ").split("\n"));
    }

    /** Writes one line: a macro use, or groups "type values..." (a type name starts each group). */
    static void record(DataOutputStream o, List<String> t, String line) throws IOException {
        if (t.isEmpty()) {
            return;
        }
        if (t.get(0).equals("def")) {
            macros.put(t.get(1), new ArrayList<>(t.subList(2, t.size())));
            return;
        }
        List<String> body = macros.get(t.get(0));
        if (body != null) {
            int used = 0;
            for (String b : body) {
                for (int i = 1; i < 10; i++) {
                    used = b.contains("$" + i) ? Math.max(used, i) : used;
                }
            }
            List<String> x = new ArrayList<>();
            for (String b : body) {
                if (b.equals("$*")) {
                    x.addAll(t.subList(Math.min(used + 1, t.size()), t.size()));
                    continue;
                }
                for (int i = Math.min(used, t.size() - 1); i > 0; i--) {
                    b = b.replace("$" + i, t.get(i));
                }
                if (b.contains("$")) {
                    throw new IllegalArgumentException("missing argument: " + line);
                }
                x.add(b);
            }
            record(o, x, line);
            return;
        }
        if (!TYPES.contains(t.get(0))) {
            throw new IllegalArgumentException("type expected: " + line);
        }
        List<String> r = new ArrayList<>();
        for (String w : t) {
            int hat = w.startsWith("\"") ? -1 : w.indexOf('^');
            for (int i = hat < 0 ? 1 : Integer.parseInt(w.substring(hat + 1)); i > 0; i--) {
                r.add(hat < 0 ? w : w.substring(0, hat));
            }
        }
        t = r;
        int start = 0;
        for (int i = 1; i <= t.size(); i++) {
            if (i == t.size() || TYPES.contains(t.get(i))) {
                field(o, t.get(start), t.subList(start + 1, i), line);
                start = i;
            }
        }
    }

    static final List<String> SECTIONS = List.of("objects", "drops", "templates", "triggers");
    static final List<String> TYPES = List.of("u8", "s8", "s16", "s32", "s64", "bool", "utf", "T",
            "B[]", "S[]", "I[]", "L[]", "Z[]", "B[][]", "S[][]", "I[][]");
    static final Map<String, List<String>> macros = new HashMap<>();

    static void field(DataOutputStream o, String type, List<String> v, String line) throws IOException {
        switch (type) {
            case "B[][]", "S[][]", "I[][]" -> {
                List<List<String>> rows = new ArrayList<>();
                rows.add(new ArrayList<>());
                for (String s : v) {
                    if (s.equals("/")) {
                        rows.add(new ArrayList<>());
                    } else {
                        rows.get(rows.size() - 1).add(s);
                    }
                }
                if (v.isEmpty()) {
                    rows.clear();
                }
                o.writeByte(count(rows.size(), 127, line));
                for (List<String> row : rows) {
                    field(o, type.substring(0, 3), row, line);
                }
            }
            case "B[]" -> {
                o.writeShort(count(v.size(), 32767, line));
                each(o, "s8", v, line);
            }
            case "Z[]" -> {
                o.writeShort(count(v.size(), 32767, line));
                each(o, "bool", v, line);
            }
            case "S[]", "I[]", "L[]" -> {
                o.writeByte(count(v.size(), 127, line));
                each(o, type.equals("S[]") ? "s16" : type.equals("I[]") ? "s32" : "s64", v, line);
            }
            default -> {
                if (v.isEmpty()) {
                    throw new IllegalArgumentException("no value: " + line);
                }
                each(o, type, v, line);
            }
        }
    }

    static int count(int n, int max, String line) {
        if (n > max) {
            throw new IllegalArgumentException("more than " + max + " values: " + line);
        }
        return n;
    }

    static void each(DataOutputStream o, String type, List<String> v, String line) throws IOException {
        for (String s : v) {
            switch (type) {
                case "utf" -> o.writeUTF(string(s, line));
                case "T" -> {
                    String str = string(s, line);
                    o.writeShort(str.length() * 2);
                    for (char c : str.toCharArray()) {
                        o.writeByte((c >> 8) + 7);
                        o.writeByte((c & 0xFF) - 9);
                    }
                }
                case "u8", "s8" -> o.writeByte((int) value(s, -128, 255, line));
                case "bool" -> o.writeBoolean(value(s, 0, 1, line) != 0);
                case "s16" -> o.writeShort((int) value(s, -32768, 65535, line));
                case "s32" -> o.writeInt((int) value(s, Integer.MIN_VALUE, 0xFFFFFFFFL, line));
                case "s64" -> o.writeLong(value(s, Long.MIN_VALUE, Long.MAX_VALUE, line));
                default -> throw new IllegalArgumentException("unknown type " + type + ": " + line);
            }
        }
    }

    static String string(String s, String line) {
        if (!s.startsWith("\"")) {
            throw new IllegalArgumentException("string expected: " + line);
        }
        return s.substring(1);
    }

    /** A number: terms joined by + or -, each a product of decimal or 0x hex factors. */
    static long value(String s, long min, long max, String line) {
        long sum = 0;
        for (String term : s.replaceAll("(?<=[^*])-", "+-").split("\\+")) {
            if (term.isEmpty()) {
                continue;
            }
            long product = 1;
            for (String f : term.split("\\*")) {
                boolean neg = f.startsWith("-");
                String d = neg ? f.substring(1) : f;
                long n = d.startsWith("0x") ? Long.parseLong(d.substring(2), 16) : Long.parseLong(d);
                product *= neg ? -n : n;
            }
            sum += product;
        }
        if (sum < min || sum > max) {
            throw new IllegalArgumentException(s + " out of range: " + line);
        }
        return sum;
    }

    /** Splits a line into tokens; a string token keeps its opening quote as a marker, labels ("name:") are dropped. */
    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (i++; line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\') {
                        d = line.charAt(++i);
                        d = d == 'n' ? '\n' : d;
                    }
                    b.append(d);
                }
                i++;
                t.add(b.toString());
            } else {
                int j = i;
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
                    j++;
                }
                String w = line.substring(i, j);
                if (!w.endsWith(":")) {
                    t.add(w);
                }
                i = j;
            }
        }
        return t;
    }
}
