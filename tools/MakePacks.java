import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder resources into the folder given as the first argument: the packs /R,
 * /w1.pak, /w2.pak, /w3.pak in the format RacingGame.readPackEntry reads, and the music /01.mid,
 * /02.mid, /03.mid. Every image is one flat colour, every sound silent.
 */
public class MakePacks {
    /**
     * 31 × 27 tiles of 22 px: 682 × 594 map pixels.
     */
    static final int MAP_WIDTH = 31;
    static final int MAP_HEIGHT = 27;
    /**
     * The ring: outer wall at columns 5 and 25, rows 5 and 21; a road four tiles wide; the inner
     * block's wall at columns 10 and 20, rows 10 and 16.
     */
    static final int[] OUTER = {5, 5, 25, 21};
    static final int[] INNER = {10, 10, 20, 16};
    static final int ROAD = 0;
    static final int GRASS = 1;

    static ByteArrayOutputStream pack;
    /**
     * The walls are the last eight tiles of a world, tile wallBase + n taking normal n.
     */
    static int wallBase;

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        folder.mkdirs();

        pack = new ByteArrayOutputStream();
        entry("splasha.png", png(120, 60, 0xf0c020));
        entry("rpointer.png", png(8, 8, 0xffffff));
        entry("main.png", png(176, 208, 0x3070c0));
        entry("mainlogo.png", png(152, 40, 0xffd000));
        entry("textbox.png", png(32, 4, 0xffffff));
        entry("arrows.png", png(12, 9, 0xffffff));
        entry("porco.png", png(176, 96, 0xc08060));
        entry("font01.png", png(360, 9, 0x101010));
        entry("worlds.png", png(132, 44, 0x40a040));
        entry("gmbutton.png", png(132, 44, 0xe06020));
        entry("vpointer.png", png(12, 8, 0xffffff));
        entry("levels.png", png(176, 132, 0x60a0e0));
        entry("lights.png", png(66, 44, 0x202020));
        byte[] car = carPng(0xd02020);
        entry("car16x16.png", car);
        // loadLevel copies each palette over the sprite's own: the same 48 bytes keep its CRC
        byte[] palette = new byte[48];
        // 57 = 8 signature + 25 IHDR chunk + 16 gAMA chunk + 8 for PLTE's length and type.
        System.arraycopy(car, 57, palette, 0, 48);
        entry("red.pal", palette);
        entry("green.pal", palette);
        entry("pink.pal", palette);
        tiles("a", 56);
        tiles("b", 56);
        tiles("c", 32);
        entry("stars.png", png(192, 24, 0xffff80));
        entry("confetti.png", png(56, 8, 0xff40c0));
        entry("trophys.png", png(78, 55, 0xffc000));
        entry("shopbg.png", png(120, 90, 0x806040));
        entry("shopengine.png", png(40, 30, 0x909090));
        entry("shoptyres.png", png(40, 30, 0x303030));
        entry("shopnitro.png", png(20, 40, 0x2060ff));
        entry("ready.png", png(110, 40, 0xff2020));
        String[] sounds = {"nitro0.wav", "hit.wav", "skidw1.wav", "skidw2.wav", "tone.wav", "tonehi.wav"};
        for (int i = 0; i < sounds.length; i++) {
            entry(sounds[i], wav());
        }
        // The sizes are fixed: write fails if a pack outgrows them and pads the rest with zeros.
        write(folder, "R", 114478);

        int[] packSizes = {23518, 18612, 16476};
        for (int world = 1; world <= 3; world++) {
            // Worlds 1 and 2 have 56 tiles and world 3 has 32; the walls are the last 8 of each,
            // 48 to 55 or 24 to 31.
            int tiles = world == 3 ? 32 : 56;
            wallBase = tiles - 8;
            pack = new ByteArrayOutputStream();
            // One ring serves every level of the world.
            byte[] ring = map();
            for (int level = 1; level <= 4; level++) {
                entry("level" + world + "_" + level + ".m3", ring);
                entry("level" + world + "_" + level + ".def", def(4, 3));
            }
            // HELP's practice lap: the player alone, one lap
            entry("a.m3", ring);
            entry("a.def", def(1, 1));
            // The eight wall tiles, in order, take normals 0 to 7, stored as text digits.
            entry("normals", "01234567".getBytes());
            entry("tiles.mask", mask(tiles));
            if (world == 1) {
                dialogs();
            }
            write(folder, "w" + world + ".pak", packSizes[world - 1]);
        }

        for (int i = 1; i <= 3; i++) {
            FileOutputStream out = new FileOutputStream(new File(folder, "0" + i + ".mid"));
            // one track holding only its end
            out.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0,
                    (byte) 0xff, 0x2f, 0});
            out.close();
        }
    }

    /**
     * An entry: the name, zero-padded to 16 bytes, and the data, both XOR 0x7f, with the size
     * between them as 4 bytes little-endian, not XOR'd.
     */
    static void entry(String name, byte[] data) {
        byte[] padded = new byte[16];
        // A name longer than 16 bytes throws here; one of exactly 16 gets no zero byte.
        System.arraycopy(name.getBytes(), 0, padded, 0, name.length());
        for (int i = 0; i < 16; i++) {
            pack.write(padded[i] ^ 0x7f);
        }
        int size = data.length;
        // write keeps only the low 8 bits, so these four give the size little-endian.
        pack.write(size);
        pack.write(size >> 8);
        pack.write(size >> 16);
        pack.write(size >> 24);
        for (int i = 0; i < size; i++) {
            pack.write(data[i] ^ 0x7f);
        }
    }

    /**
     * The game reads exactly size bytes of a pack, so it is padded with zero bytes to that length.
     */
    static void write(File folder, String name, int size) throws IOException {
        if (pack.size() > size) {
            throw new IOException(name + " is " + pack.size() + " bytes, more than " + size);
        }
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write(pack.toByteArray());
        out.write(new byte[size - pack.size()]);
        out.close();
    }

    /**
     * Road, grass and wall tiles, each kind one flat colour.
     */
    static void tiles(String prefix, int count) {
        for (int i = 0; i < count; i++) {
            int color = 0x30a030;
            // Tile 0 is road, the last 8 are walls, the rest grass, GRASS being the first.
            if (i == ROAD) {
                color = 0x808080;
            }
            if (i >= count - 8) {
                color = 0x603010;
            }
            entry(prefix + i + ".png", png(22, 22, color));
        }
    }

    /**
     * One bit a pixel column, 8 words a pixel line (a tileset row), 22 lines a tileset row: the
     * wall tiles are solid all over.
     */
    static byte[] mask(int tiles) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Eight tiles a tileset row: 56 tiles give 7 rows, 32 give 4.
        for (int tileRow = 0; tileRow < tiles / 8; tileRow++) {
            for (int line = 0; line < 22; line++) {
                for (int column = 0; column < 8; column++) {
                    // 0x3fffff sets the low 22 bits, one for each pixel of a 22 px tile line, in a
                    // 4-byte little-endian word.
                    int bits = tileRow * 8 + column >= tiles - 8 ? 0x3fffff : 0;
                    out.write(bits);
                    out.write(bits >> 8);
                    out.write(bits >> 16);
                    out.write(0);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * The ring, raced clockwise: name, size, tiles, the direction of travel of every tile, and one
     * checkpoint a side, the left side's last so that a lap ends at the start.
     */
    static byte[] map() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = new byte[16];
        System.arraycopy("tiles.png".getBytes(), 0, name, 0, 9);
        out.write(name, 0, 16);
        int32(out, MAP_WIDTH);
        int32(out, MAP_HEIGHT);
        for (int y = 0; y < MAP_HEIGHT; y++) {
            for (int x = 0; x < MAP_WIDTH; x++) {
                out.write(tile(x, y));
            }
        }
        for (int y = 0; y < MAP_HEIGHT; y++) {
            for (int x = 0; x < MAP_WIDTH; x++) {
                out.write(direction(x * 22 + 11, y * 22 + 11));
            }
        }
        out.write(4);
        out.write(new byte[]{'1', '2', '3', '0'}, 0, 4);
        // Left side going up (2), top going right (0), right going down (6), bottom going left
        // (4): clockwise.
        checkpoint(out, 176, 253, 2);
        checkpoint(out, 341, 176, 0);
        checkpoint(out, 506, 275, 6);
        checkpoint(out, 341, 418, 4);
        return out.toByteArray();
    }

    /**
     * The direction index (0 = +x, 2 = up the screen, counter-clockwise in eighths) from a map
     * pixel toward the point of the road's centre line 66 px past the nearest one, clockwise.
     */
    static int direction(int x, int y) {
        // the centre line: the middle of the road on each side
        int half = (INNER[0] - OUTER[0] - 1) * 11;
        // Centre-line corners: x 176 and 506, y 176 and 418.
        int[] corners = {OUTER[0] * 22 + 22 + half, OUTER[1] * 22 + 22 + half, OUTER[2] * 22 - half,
                OUTER[3] * 22 - half};
        int[][] line = {{corners[0], corners[1]}, {corners[2], corners[1]}, {corners[2], corners[3]},
                {corners[0], corners[3]}};
        double best = Double.MAX_VALUE;
        double targetX = 0;
        double targetY = 0;
        for (int side = 0; side < 4; side++) {
            int[] from = line[side];
            int[] to = line[(side + 1) % 4];
            // The sides run along the axes, so this sum is their true length.
            double length = Math.abs(to[0] - from[0]) + Math.abs(to[1] - from[1]);
            // The projection onto the side, clamped next to its ends.
            double along = ((x - from[0]) * (to[0] - from[0]) + (y - from[1]) * (to[1] - from[1])) / length;
            along = Math.max(0, Math.min(length, along));
            double nearX = from[0] + (to[0] - from[0]) * along / length;
            double nearY = from[1] + (to[1] - from[1]) * along / length;
            double distance = Math.hypot(x - nearX, y - nearY);
            // Strict <: at equal distance the earlier side keeps the target.
            if (distance < best) {
                best = distance;
                // 66 px further, turning onto the next side past its end
                double ahead = along + 66 - length;
                int[] next = line[(side + 2) % 4];
                targetX = ahead <= 0 ? nearX + (to[0] - from[0]) * 66 / length : to[0] + (next[0] - to[0]) * ahead / length;
                targetY = ahead <= 0 ? nearY + (to[1] - from[1]) * 66 / length : to[1] + (next[1] - to[1]) * ahead / length;
            }
        }
        // y is reversed, as map y grows down while direction 2 is up.
        double angle = Math.atan2(y - targetY, targetX - x);
        // +8 keeps the rounded eighth positive before % 8; for example −π/2 gives 6.
        return (int) Math.round(angle / (Math.PI / 4) + 8) % 8;
    }

    /**
     * Road inside the outer wall and around the inner block, grass elsewhere, and the walls'
     * normals: 6 met moving up the screen, 2 down, 0 left, 4 right, the diagonals in the corners.
     */
    static int wallNormal(int x, int y, int[] box, boolean outer) {
        boolean left = x == box[0];
        boolean right = x == box[2];
        boolean top = y == box[1];
        boolean bottom = y == box[3];
        // -1 off the box's border, inside or outside it.
        if (x < box[0] || x > box[2] || y < box[1] || y > box[3] || !(left || right || top || bottom)) {
            return -1;
        }
        // Rows top, middle, bottom; columns left, middle, right; the inner block's normals point
        // the opposite way.
        int[][] normals = outer ? new int[][]{{7, 6, 5}, {0, -1, 4}, {1, 2, 3}}
                : new int[][]{{3, 2, 1}, {4, -1, 0}, {5, 6, 7}};
        return normals[top ? 0 : bottom ? 2 : 1][left ? 0 : right ? 2 : 1];
    }

    static int tile(int x, int y) {
        int normal = wallNormal(x, y, OUTER, true);
        if (normal < 0) {
            normal = wallNormal(x, y, INNER, false);
        }
        if (normal >= 0) {
            // Walls are tested before road, so the boxes' borders are always walls.
            return wallBase + normal;
        }
        if (x > OUTER[0] && x < OUTER[2] && y > OUTER[1] && y < OUTER[3]
                && !(x >= INNER[0] && x <= INNER[2] && y >= INNER[1] && y <= INNER[3])) {
            return ROAD;
        }
        return GRASS;
    }

    /**
     * A checkpoint at a map pixel on the centre line, in 16 px units (22 px a tile), its direction
     * one higher than its index.
     */
    static void checkpoint(ByteArrayOutputStream out, int x, int y, int direction) {
        // Integer scaling truncates: 176 gives 128, 341 gives 248.
        int32(out, x * 16 / 22);
        int32(out, y * 16 / 22);
        out.write(direction + 1);
    }

    /**
     * Car count, the start of each car on the left side (map pixel x = 176 + 5.5·value, y = 159 −
     * 5.5·value), laps, facing up, then each bot's engine level, grip level and nitro charges.
     */
    static byte[] def(int cars, int laps) {
        // The player's start is x 176 + 5.5 × −4 = 154, y 159 + 5.5 × 26 = 302: tile column 7, on
        // the left road. The bots are (1,1,1), (2,2,1) and (3,3,1).
        int[] values = {cars, -4, -26, 4, -26, -4, -31, 4, -31, laps, 0, 1, 1, 1, 2, 2, 1, 3, 3, 1};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            text.append(values[i]).append('\n');
        }
        return text.append("/ cars, start x and y, laps, heading, bots\n#").toString().getBytes();
    }

    /**
     * The coach's texts, with CR LF line ends: intro drops the line end after a pause by removing
     * the character before it, which is then the CR.
     */
    static void dialogs() {
        String[] texts = {
            "HELLO %d!\nIM YOUR COACH.\nLETS DRIVE A\nPRACTICE LAP.%p\nUP DRIVES,\nDOWN BRAKES,\nFIRE IS NITRO.\nGO!",
            "OUCH! YOU HIT\nTHE WALLS AND\nWERE SLOW.\nTRY AGAIN!",
            "NO WALLS HIT,\nGOOD! BUT YOU\nMUST BE FAST.\nTRY AGAIN!",
            "FAST, BUT YOU\nHIT THE WALLS.\nTRY AGAIN!",
            "PERFECT LAP!\nYOU ARE READY\nTO RACE.\nGOOD LUCK!"};
        for (int i = 0; i < texts.length; i++) {
            StringBuffer text = new StringBuffer();
            for (int c = 0; c < texts[i].length(); c++) {
                if (texts[i].charAt(c) == '\n') {
                    text.append('\r');
                }
                text.append(texts[i].charAt(c));
            }
            entry("introdlg" + (i + 1) + ".txt", text.toString().getBytes());
        }
    }

    static void int32(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    /**
     * A truecolour PNG of one flat colour.
     */
    static byte[] png(int width, int height, int color) {
        // 8 bits, colour type 2 (RGB), compression, filter and interlace 0; pngFile writes the
        // size into the first 8 bytes.
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        byte[] rows = new byte[(width * 3 + 1) * height];
        for (int i = 0; i < rows.length; i++) {
            int column = i % (width * 3 + 1);
            // Column 0 of each row is filter byte 0; then R, G, B from the colour's high byte to
            // its low.
            rows[i] = column == 0 ? 0 : (byte) (color >> 8 * (2 - (column - 1) % 3));
        }
        return pngFile(width, height, header, null, rows);
    }

    /**
     * The car sprite: 17 frames of 22 px, 4-bit indexed, with a gAMA chunk before the 16-colour
     * palette, so that the palette's data starts at byte 57; every pixel is colour 0.
     */
    static byte[] carPng(int color) {
        // 4 bits, colour type 3: indexed through PLTE.
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0};
        byte[] palette = new byte[48];
        for (int i = 0; i < 16; i++) {
            palette[i * 3] = (byte) (color >> 16);
            palette[i * 3 + 1] = (byte) (color >> 8);
            palette[i * 3 + 2] = (byte) color;
        }
        // 374 = 17 × 22; at 4 bits a row is 187 bytes plus the filter byte, all zero.
        return pngFile(374, 22, header, palette, new byte[(374 / 2 + 1) * 22]);
    }

    static byte[] pngFile(int width, int height, byte[] header, byte[] palette, byte[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        // Width and height big-endian, as PNG requires.
        header[0] = (byte) (width >> 24);
        header[1] = (byte) (width >> 16);
        header[2] = (byte) (width >> 8);
        header[3] = (byte) width;
        header[4] = (byte) (height >> 24);
        header[5] = (byte) (height >> 16);
        header[6] = (byte) (height >> 8);
        header[7] = (byte) height;
        chunk(out, "IHDR", header);
        if (palette != null) {
            chunk(out, "gAMA", new byte[]{0, 0, (byte) 0xb1, (byte) 0x8f});
            chunk(out, "PLTE", palette);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        // One deflate call: output past this buffer would be lost, and flat rows compress far
        // below its size.
        byte[] buffer = new byte[rows.length + 64];
        int length = deflater.deflate(buffer);
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        chunk(out, "IDAT", data);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32be(out, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers type and data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        out.write(type.getBytes(), 0, 4);
        out.write(data, 0, data.length);
        int32be(out, (int) crc.getValue());
    }

    static void int32be(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * A tenth of a second of silent 8-bit mono PCM at 8000 Hz.
     */
    static byte[] wav() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'R', 'I', 'F', 'F'}, 0, 4);
        // 36 bytes of header after this field plus 800 of data.
        int32(out, 36 + 800);
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}, 0, 8);
        int32(out, 16);
        // Format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes a second, 1-byte blocks, 8 bits.
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        int32(out, 8000);
        int32(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        out.write(new byte[]{'d', 'a', 't', 'a'}, 0, 4);
        int32(out, 800);
        for (int i = 0; i < 800; i++) {
            // 0x80 is silence in unsigned 8-bit PCM.
            out.write(0x80);
        }
        return out.toByteArray();
    }
}
