import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art into a folder: java tools/ArtGen.java src/main/resources
 * Flat single-colour PNGs, .xmod sheets (Music), .xani animations (MapData), .map levels (Sprite) and bgm.wav.
 * .xmod: u8 length + image name, short tile count, per tile short x, y, w, h.
 * .xani: byte 0, u8 length + .xmod name, short group count, per group short parts and per part
 *   short (tile | transform << 13), short dx, short dy; short animation count, per animation
 *   byte 1 + long frame mask + long (x, y, w, h) body region (or byte 0), the same for the attack region,
 *   short frames, per frame short group + byte ticks. Regions and offsets are relative to the foot point.
 */
public class ArtGen {
    static File dir;

    // 3x5 digit glyphs, 3 bits a row from the top, high bit on the left
    static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    /** A sheet under construction: tiles packed left to right in one image row. */
    static class Sheet {
        final List<int[]> tiles = new ArrayList<>(); // x, w, h, argb, digit, scale, digit argb
        int width, height;

        int add(int w, int h, int argb) {
            return add(w, h, argb, -1, 0, 0);
        }

        int add(int w, int h, int argb, int digit, int scale, int ink) {
            tiles.add(new int[] {width, w, h, argb, digit, scale, ink});
            width += w;
            height = Math.max(height, h);
            return tiles.size() - 1;
        }

        void write(String png, String xmod) throws IOException {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int[] t : tiles) {
                fill(img, t[0], 0, t[1], t[2], t[3]);
                if (t[4] >= 0) {
                    int s = t[5], gx = t[0] + (t[1] - 3 * s) / 2, gy = (t[2] - 5 * s) / 2;
                    for (int p = 0; p < 15; p++) {
                        if ((DIGITS[t[4]] >> (14 - p) & 1) != 0) fill(img, gx + p % 3 * s, gy + p / 3 * s, s, s, t[6]);
                    }
                }
            }
            ImageIO.write(img, "png", new File(dir, png));
            if (xmod == null) return;
            DataOutputStream out = open();
            name(out, png);
            out.writeShort(tiles.size());
            for (int[] t : tiles) {
                out.writeShort(t[0]); out.writeShort(0); out.writeShort(t[1]); out.writeShort(t[2]);
            }
            save(out, xmod);
        }
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) img.setRGB(i, j, argb);
    }

    static ByteArrayOutputStream buffer;

    static DataOutputStream open() {
        buffer = new ByteArrayOutputStream();
        return new DataOutputStream(buffer);
    }

    static void save(DataOutputStream out, String file) throws IOException {
        out.flush();
        try (FileOutputStream f = new FileOutputStream(new File(dir, file))) {
            buffer.writeTo(f);
        }
    }

    static void name(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeBytes(s);
    }

    static long rect(int[] r) {
        return (long) (r[0] & 0xFFFF) << 48 | (long) (r[1] & 0xFFFF) << 32 | (long) (r[2] & 0xFFFF) << 16 | r[3] & 0xFFFF;
    }

    static void region(DataOutputStream out, int[] r) throws IOException {
        out.writeByte(r == null ? 0 : 1);
        if (r != null) { out.writeLong(-1L); out.writeLong(rect(r)); }
    }

    /**
     * One frame per animation. groups[g] = parts {tile, transform, dx, dy}; animation a shows group groupOf[a]
     * for ticks[a] ticks, with body region body[a] and attack region attack[a] (x, y, w, h, or null).
     */
    static void xani(String file, String xmod, int[][][] groups, int[] groupOf, int[] ticks, int[][] body, int[][] attack)
            throws IOException {
        DataOutputStream out = open();
        out.writeByte(0);
        name(out, xmod);
        out.writeShort(groups.length);
        for (int[][] g : groups) {
            out.writeShort(g.length);
            for (int[] p : g) { out.writeShort(p[0] | p[1] << 13); out.writeShort(p[2]); out.writeShort(p[3]); }
        }
        out.writeShort(groupOf.length);
        for (int a = 0; a < groupOf.length; a++) {
            region(out, body[a]);
            region(out, attack[a]);
            out.writeShort(1);
            out.writeShort(groupOf[a]);
            out.writeByte(ticks[a]);
        }
        save(out, file);
    }

    /** An actor: count animations of its body group (0), the attack ones of group 1 (body and weapon). */
    static void actor(String file, int count, int[] attacks, int[][] bodyParts, int[] weapon, int[] bodyBox, int[] hitBox)
            throws IOException {
        int[] groupOf = new int[count], ticks = new int[count];
        int[][] body = new int[count][], attack = new int[count][];
        for (int a = 0; a < count; a++) { ticks[a] = 6; body[a] = bodyBox; }
        for (int a : attacks) { groupOf[a] = 1; attack[a] = hitBox; }
        int[][] armed = bodyParts;
        if (weapon != null) { armed = java.util.Arrays.copyOf(bodyParts, bodyParts.length + 1); armed[bodyParts.length] = weapon; }
        xani(file, "S_Char.xmod", new int[][][] {bodyParts, armed}, groupOf, ticks, body, attack);
    }

    static int[] range(int from, int to) {
        int[] r = new int[to - from + 1];
        for (int i = 0; i < r.length; i++) r[i] = from + i;
        return r;
    }

    static void map(String file, int skyTile) throws IOException {
        int rows = 15, cols = 40;
        DataOutputStream out = open();
        out.writeByte(1);                                  // one layer
        out.writeShort(16); out.writeShort(16); out.writeShort(rows); out.writeShort(cols);
        name(out, "T_Tiles.png");
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) out.writeShort(r >= 13 ? 2 : c == 0 || c == 39 ? 3 : skyTile);
        out.writeBoolean(true);                            // collision grid: 1 solid
        out.writeShort(16); out.writeShort(16); out.writeShort(rows); out.writeShort(cols);
        for (int r = 0; r < rows; r++) for (int c = 0; c < cols; c++) out.writeByte(r >= 13 || c == 0 || c == 39 ? 1 : 0);
        save(out, file);
    }

    static void wav(String file) throws IOException {
        int rate = 8000, n = rate / 2;                     // half a second of a quiet 440 Hz tone, 8-bit mono
        DataOutputStream out = open();
        out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes(36 + n)); out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16)); out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate)); out.writeInt(Integer.reverseBytes(rate));
        out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data"); out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) out.writeByte(128 + (int) (12 * Math.sin(2 * Math.PI * 440 * i / rate)));
        save(out, file);
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        final int grey = 0xFF808080, light = 0xFFD0D0D0, white = 0xFFFFFFFF, black = 0xFF000000;

        // Images: menu background, tiles (cells 1 sky, 2 ground, 3 wall, 4 second sky: map values are cell numbers)
        BufferedImage bg = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        fill(bg, 0, 0, 320, 240, 0xFFB0B0B0);
        ImageIO.write(bg, "png", new File(dir, "I_BackGround.png"));
        Sheet tiles = new Sheet();
        tiles.add(16, 16, 0xFF9EC8E8); tiles.add(16, 16, 0xFF806040); tiles.add(16, 16, 0xFF505058); tiles.add(16, 16, 0xFFC8B0E0);
        tiles.write("T_Tiles.png", null);
        map("M0_0.map", 1);
        map("M0_1.map", 4);
        wav("bgm.wav");

        // Characters: 0 player, 1 player weapon, 2 monster, 3 monster claw, 4 NPC, 5 light, 6 dragon, 7 big light
        Sheet chars = new Sheet();
        chars.add(16, 32, 0xFF3050E0); chars.add(14, 4, 0xFF90C0FF); chars.add(20, 24, 0xFFD03030); chars.add(10, 4, 0xFFFF9090);
        chars.add(16, 32, 0xFF30A040); chars.add(24, 24, 0xC0FFF080); chars.add(40, 24, 0xFFE07020); chars.add(32, 32, 0xA0FFFFA0);
        chars.write("S_Char.png", "S_Char.xmod");
        int[] body = {-8, -32, 16, 32};
        int[] playerAttacks = {4, 6, 14, 15, 16, 17, 18, 23, 25, 28, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};
        actor("A_WolfMan.xani", 48, playerAttacks, new int[][] {{0, 0, -8, -32}}, new int[] {1, 0, 8, -20}, body, new int[] {0, -28, 28, 20});
        actor("A_Monster.xani", 16, range(9, 13), new int[][] {{2, 0, -10, -24}}, new int[] {3, 0, 10, -16},
                new int[] {-10, -24, 20, 24}, new int[] {0, -22, 24, 16});
        actor("A_Npc.xani", 16, new int[0], new int[][] {{4, 0, -8, -32}}, null, body, null);
        int[] glow = {4, -30, 24, 24}, glow2 = {0, -32, 32, 32};
        actor("E_WolfManLight.xani", 48, range(0, 47), new int[][] {}, new int[] {5, 0, 4, -30}, glow, glow);
        actor("E_WolfManLight2.xani", 48, range(0, 47), new int[][] {}, new int[] {7, 0, 0, -32}, glow2, glow2);
        int[] dragon = {-20, -24, 40, 24};
        actor("M_DragonLeft.xani", 16, new int[0], new int[][] {{6, 0, -20, -24}}, null, dragon, null);
        actor("M_DragonRight.xani", 16, new int[0], new int[][] {{6, 2, 20, -24}}, null, dragon, null);

        // Icons: 16 flat colours, 16x16
        Sheet icons = new Sheet();
        for (int i = 0; i < 16; i++) icons.add(16, 16, java.awt.Color.HSBtoRGB(i / 16f, 0.6f, 0.9f));
        icons.write("I_Icon.png", "I_Icon.xmod");

        // UI sheet: 0-9 digits, 10 HUD panel, 11 skill bar, 12 soft key tab, 13 horizontal edge, 14 vertical edge,
        // 15 corner, 16 selector, 17 slider, 18-23 menu icons 1-6, 24-29 the same selected
        Sheet ui = new Sheet();
        for (int d = 0; d < 10; d++) ui.add(4, 6, 0, d, 1, white);
        ui.add(104, 32, 0xFF505050); ui.add(132, 24, 0xFF606060); ui.add(40, 14, grey);
        ui.add(8, 3, light); ui.add(3, 8, light); ui.add(6, 6, white); ui.add(8, 8, white); ui.add(6, 10, light);
        for (int i = 1; i <= 6; i++) ui.add(32, 32, grey, i, 4, black);
        for (int i = 1; i <= 6; i++) ui.add(36, 36, light, i, 4, black);
        ui.write("I_System.png", "I_System.xmod");
        // I_System.xani: animation i shows group i
        int[][][] groups = new int[32][][];
        int[][] corner = {{15, 0, -3, -3}};
        groups[0] = new int[][] {{12, 0, -40, -14}};        // soft key tab, bottom right
        groups[1] = new int[][] {{12, 0, 0, -14}};          // soft key tab, bottom left
        groups[2] = new int[][] {{10, 0, 0, 0}};            // HUD panel, top left
        groups[3] = new int[][] {{11, 0, -42, -27}};        // skill bar, bottom centre
        groups[4] = groups[5] = groups[6] = groups[7] = corner;
        groups[8] = groups[9] = new int[][] {{13, 0, 0, -1}};
        groups[10] = groups[11] = new int[][] {{14, 0, -1, 0}};
        groups[13] = new int[][] {{16, 0, -4, -4}};         // selector
        groups[14] = new int[][] {{17, 0, -3, -5}};         // slider
        for (int i = 0; i < 6; i++) {
            groups[15 + 2 * i] = new int[][] {{18 + i, 0, -16, -16}};   // root menu icon i
            groups[16 + 2 * i] = new int[][] {{24 + i, 0, -18, -18}};   // the same selected
        }
        int[] groupOf = range(0, 31), ticks = new int[32];
        java.util.Arrays.fill(ticks, 4);
        for (int g = 0; g < 32; g++) if (groups[g] == null) groups[g] = new int[0][];
        xani("I_System.xani", "I_System.xmod", groups, groupOf, ticks, new int[32][], new int[32][]);
    }
}
