/*
 * Drives the heatmap screen end to end on a Forge host. A command or a direct request sends a grid
 * to the client, the screen opens, and each check renders a frame into an off-screen image while
 * recording every drawn string and its first position. Clicks, drags, wheel and keys go through
 * host commands at GUI coordinates. Region details and pans come back from the server after a
 * couple of ticks. Further tests cover LOD merging, colour modes, the detail panel, packet round
 * trips, operator checks and refusal of malformed packets.
 */
package org.braretec.wmb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braretec.host.HostExample;
import org.braretec.wmb.Game;
import org.braretec.wmb.config.WmbConfig;
import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.regional.RegionalTpsService.Heatmap;
import org.braretec.wmb.regional.RegionalTpsService.RegionStats.RegionPriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.architectury.networking.NetworkManager;
import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

class HeatmapScreenTest {
    @TempDir Path dir;

    /** The strings one frame of the open screen draws, with where each first appears. */
    static final class Frame {
        /**
         * Every drawn string in draw order, duplicates included.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * First position of each distinct string; later draws of the same text keep the first
         * entry.
         */
        final Map<String, int[]> at = new HashMap<>();

        boolean shows(String part) { return texts.stream().anyMatch(t -> t.contains(part)); }

        /**
         * Throws NullPointerException for a text that was never drawn, which fails the test.
         */
        List<Integer> pos(String text) { return List.of(at.get(text)[0], at.get(text)[1]); }

        /**
         * Throws NoSuchElementException when no drawn line starts with the prefix, turning a
         * missing line into a test failure.
         */
        String line(String prefix) { return texts.stream().filter(t -> t.startsWith(prefix)).findFirst().orElseThrow(); }
    }

    static Frame render(HostExample host, int mouseX, int mouseY) {
        Frame f = new Frame();
        // Draws into a 1280x720 image at scale 2; the screenshot check below doubles GUI
        // coordinates to reach pixels. The override records each string and its GUI position
        // before drawing it normally.
        GuiGraphics g = new GuiGraphics(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB), 2) {
            @Override public int m_280488_(Font font, String s, int x, int y, int c) {
                f.texts.add(s);
                f.at.putIfAbsent(s, new int[] {x, y});
                return super.m_280488_(font, s, x, y, c);
            }
        };
        // Passing the mouse position makes hover tooltips, such as the avgAI= line, part of the
        // frame.
        host.client.f_91080_.m_88315_(g, mouseX, mouseY, 0);
        return f;
    }

    /** Clicks the hint line under the grid: its start toggles LOD, its end ("Mode: ...") the colours. */
    static Frame clickHint(HostExample host, boolean modeEnd) throws Exception {
        // Renders first to find the hint line. It then clicks 2 units inside its start or end and
        // 4 below its top, and returns a fresh frame showing the result.
        Frame f = render(host, 0, 0);
        String hint = f.line("Mouse wheel: zoom");
        int[] p = f.at.get(hint);
        host.run("click " + (modeEnd ? p[0] + host.client.font.m_92895_(hint) - 2 : p[0] + 2) + " " + (p[1] + 4));
        return render(host, 0, 0);
    }

    static List<String> numbers(Frame f) {
        // Keeps the cell numbers: strings made only of digits, optionally led by an x.
        return f.texts.stream().filter(t -> t.matches("x?\\d+")).toList();
    }

    @Test
    void clickOnACellShowsTheRegionDetailTheServerSends() throws Exception {
        HostExample host = Game.forge(dir);
        // Marks overworld region (1,1) critical in the live config; it then shows multiplier 4.
        WmbConfig.get().regionalTPS.staticRegions.put("overworld:1,1", "critical");
        // Two zombies and an armour stand in region (1,1) give 3 entities, 2 of them mobs.
        Game.spawn(host, EntityType.ZOMBIE, 80, 80);
        Game.spawn(host, EntityType.ZOMBIE, 90, 70);
        Entity stand = EntityType.ARMOR_STAND.m_20615_(host.server.overworld());
        stand.setPos(100, 64, 100);
        host.server.overworld().m_7967_(stand);
        host.tick(5);

        assertEquals(List.of("[chat] [WMB] Sent heatmap (3x3) to client."), host.run("/wmb heatmap 1"));
        host.tick();
        assertTrue(host.output.contains("[screen] opened HeatmapScreen \"WMB Regional TPS Heatmap\""));
        Frame f = render(host, 0, 0);
        // Radius 1 gives a 3x3 grid; only region (1,1), the ninth and last cell drawn, carries
        // multiplier 4.
        assertEquals(List.of("1", "1", "1", "1", "1", "1", "1", "1", "4"), numbers(f));
        assertTrue(f.shows("Color = AI ms, Number = multiplier - Individual Regions"));
        assertTrue(f.shows("Click a cell to see details..."));

        // Clicking a cell sends a detail request, and the reply arrives from the server within two
        // ticks.
        host.run("click 410 260");
        host.tick(2);
        // Keeping the mouse on the cell adds the hover tooltip (Region=, avgAI=) to the detail
        // panel's lines.
        f = render(host, 410, 260);
        assertTrue(f.shows("Region (1,1)"));
        assertTrue(f.shows("entities: 3  mobs: 2"));
        assertTrue(f.line("avgAI: ").endsWith("mul: 4"));
        assertTrue(f.shows("targetMul: 4"));
        assertTrue(f.shows("Region=(1,1)"));
        assertTrue(f.line("avgAI=").endsWith("ms, mul=4"));

        assertTrue(host.run("key escape").contains("[screen] closed"));
    }

    @Test
    void lodMergesSmallCellsAndClicksShowTheMergedDetail() throws Exception {
        HostExample host = Game.forge(dir);
        // Radius 32 gives 2·32 + 1 = 65 regions per side; LOD starts Off.
        host.run("/wmb heatmap 32");
        host.tick();
        Frame f = render(host, 0, 0);
        assertTrue(f.line("dim=").endsWith("LOD=1x1 [Off]"));

        // Clicking the start of the hint switches LOD to Auto, which merges blocks of 2x2 regions.
        f = clickHint(host, false);
        assertTrue(f.line("dim=").endsWith("LOD=2x2 [Auto]"));
        assertTrue(f.shows("Color = AI ms, Number = region count, LOD = 2x2 merged"));

        host.run("click 400 250");
        f = render(host, 0, 0);
        assertTrue(f.shows("Merged Region Detail"));
        assertTrue(f.shows("Center (21,21) - 4 regions (2x2)"));
        assertTrue(f.shows("* Aggregated from 4 regions"));

        host.run("click 448 296");
        f = render(host, 0, 0);
        // At the far edge a 2x2 block holds only one region: 65 is odd, so the last block row and
        // column are half filled, and the count reads 1.
        assertTrue(f.shows("Center (32,32) - 1 regions (2x2)"));
        assertTrue(f.shows("* Aggregated from 1 regions"));

        // A second click on the hint start switches LOD off again.
        f = clickHint(host, false);
        assertTrue(f.line("dim=").endsWith("LOD=1x1 [Off]"));
    }

    @Test
    void modeCyclesTheColoursAndPlayersModeCountsThePlayer() throws Exception {
        HostExample host = Game.forge(dir);
        host.tick(3);
        host.run("/wmb heatmap 1");
        host.tick();
        List<String> legends = new ArrayList<>();
        // Four clicks on the hint end cycle the colours AI ms, Mem MB, Players, Priority and back
        // to AI ms.
        for (int i = 0; i < 4; i++) {
            Frame f = clickHint(host, true);
            legends.add(f.line("Color = "));
            // The tooltip's first field follows the mode: players=1 in Players mode,
            // priority=SPAWN in Priority mode.
            if (i == 1) assertTrue(render(host, 300, 150).shows("players=1, mul=1"));
            if (i == 2) assertTrue(render(host, 300, 150).shows("priority=SPAWN, mul=1"));
        }
        assertEquals(List.of("Color = Mem MB, Number = multiplier - Individual Regions",
                "Color = Players, Number = multiplier - Individual Regions",
                "Color = Priority, Number = multiplier - Individual Regions",
                "Color = AI ms, Number = multiplier - Individual Regions"), legends);
        // Cycling the colour mode leaves LOD untouched.
        assertTrue(render(host, 0, 0).line("dim=").endsWith("LOD=1x1 [Off]"));
    }

    @Test
    void rightDragPansAndTheWheelZoomsThroughTheServer() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb heatmap 8");
        host.tick();
        // Radius 8 gives origin (-8,-8) and 17 regions per side.
        assertTrue(render(host, 0, 0).shows("origin=(-8,-8) size=17x17"));

        // Right button: dragging 32 units left and up moves the origin by +2 on both axes and
        // keeps the size.
        host.run("click 400 250 1");
        host.run("release 368 218 1");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-6,-6) size=17x17"));

        // Wheel up zooms in from 17 to 15 per side, and the origin moves by 1 so the centre stays
        // at (2,2).
        host.run("scroll 400 250 1");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-5,-5) size=15x15"));
        // Wheel down goes back to 17x17; a further wheel-down changes nothing from this size.
        host.run("scroll 400 250 -1");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-6,-6) size=17x17"));
        host.run("scroll 400 250 -1");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-6,-6) size=17x17"));

        host.run("key escape");
        host.run("/wmb heatmap 1");
        host.tick();
        // Zooming in on a 3x3 grid keeps it at 3x3.
        host.run("scroll 400 200 1");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-1,-1) size=3x3"));
    }

    @Test
    void detailPanelMovesResizesAndClosesOnItsCross() throws Exception {
        HostExample host = Game.forge(dir);
        host.run("/wmb heatmap 1");
        host.tick();
        // Width of the close cross glyph in GUI units, used to locate it.
        int cross = host.client.font.m_92895_("\u00d7");
        Frame f = render(host, 0, 0);
        // The title starts at (56,56), and the cross ends 8 units left of 50 + 300.
        assertEquals(List.of(56, 56), f.pos("Region Detail"));
        assertEquals(50 + 300 - cross - 8, f.at.get("\u00d7")[0]);

        // Pressing the title bar and dragging by (100,50) moves the whole panel, so the title
        // lands at (156,106).
        host.run("click 150 62");
        host.run("drag 250 112 0 100 50");
        host.run("release 250 112");
        f = render(host, 0, 0);
        assertEquals(List.of(156, 106), f.pos("Region Detail"));

        // Dragging from 3 units inside the right edge (150 + 300 = 450) by 50 widens the panel to
        // 350. The cross moves to 150 + 350 - cross - 8 while the title stays.
        host.run("click 447 175");
        host.run("drag 497 175 0 50 0");
        host.run("release 497 175");
        int closeX = 150 + 350 - cross - 8;
        f = render(host, 0, 0);
        assertEquals(List.of(closeX, 106), f.pos("\u00d7"));
        assertEquals(List.of(156, 106), f.pos("Region Detail"));

        // The screenshot is at double scale, so the cross's GUI box is scanned in pixels ×2 for an
        // opaque 0xFFAAAAAA pixel.
        BufferedImage shot = host.screenshot(null);
        boolean grey = false;
        for (int x = closeX * 2; x < (closeX + cross) * 2; x++) {
            for (int y = 106 * 2; y < 116 * 2; y++) grey |= shot.getRGB(x, y) == 0xFFAAAAAA;
        }
        assertTrue(grey, "the close cross is drawn opaque grey");

        // A press and release on the cross's centre closes the panel.
        host.run("click " + (closeX + cross / 2) + " 110");
        host.run("release " + (closeX + cross / 2) + " 110");
        assertFalse(render(host, 0, 0).shows("Region Detail"));
    }

    @Test
    void packetsKeepTheirValuesThroughTheLoopback() throws Exception {
        HostExample host = Game.forge(dir);
        Level nether = host.server.m_129880_(Level.NETHER);
        List<EntityType<?>> types = List.of(EntityType.ZOMBIE, EntityType.ZOMBIE, EntityType.ARMOR_STAND);
        // The three entities land in nether region (-5,8), which the later detail request reports
        // as 3 entities and 2 mobs.
        for (int i = 0; i < 3; i++) {
            Entity e = types.get(i).m_20615_(nether);
            e.setPos(-300 + 10 * i, 64, 530 + 10 * i);
            nether.m_7967_(e);
        }
        RegionPriority[] p = RegionPriority.values();
        // A hand-built 2x2 heatmap goes straight to the client so each field can be checked after
        // encoding and decoding. The arrays are indexed [z][x]: [0][1] belongs to region (-4,7),
        // [1][0] to (-5,8).
        WmbNetwork.sendHeatmap(host.player, new Heatmap("minecraft:the_nether", -5, 7, 2,
                new double[][] {{1.5, 2.25}, {3.5, 0}}, new double[][] {{10.5, 20}, {30, 300.5}},
                new int[][] {{3, 5}, {7, 9}}, new int[][] {{0, 2}, {4, 6}},
                new RegionPriority[][] {{p[0], p[1]}, {p[3], p[4]}}, 123456789012L, 17.5));
        host.tick();
        Frame f = render(host, 420, 100);
        // The long tick and the 17.5 TPS survive the round trip, with TPS printed to two decimals.
        assertEquals("dim=minecraft:the_nether origin=(-5,7) size=2x2 tick=123456789012 gTPS=17.50 LOD=1x1 [Off]", f.line("dim="));
        assertEquals(List.of("3", "5", "7", "9"), numbers(f));
        assertTrue(f.shows("Region=(-4,7)"));
        // The mouse at (420,100) is over region (-4,7), which has 2.25 ms and mul 5. The mouse at
        // (250,250) is over (-5,8), which has 3.50 ms and mul 7.
        List<String> tips = new ArrayList<>(List.of(f.line("avgAI="), render(host, 250, 250).line("avgAI=")));
        // Each hint-end click advances the colour mode, and the tooltip's first field follows with
        // that cell's memory, players and priority.
        for (String prefix : List.of("avgMem=", "players=", "priority=")) {
            clickHint(host, true);
            tips.add(render(host, 420, 100).line(prefix));
        }
        assertEquals(List.of("avgAI=2.25 ms, mul=5", "avgAI=3.50 ms, mul=7", "avgMem=20.0 MB, mul=5",
                "players=2, mul=5", "priority=PLAYER_BASE, mul=5"), tips);

        host.run("click 250 250");
        host.tick(2);
        f = render(host, 0, 0);
        assertTrue(f.shows("Region (-5,8)"));
        assertTrue(f.shows("entities: 3  mobs: 2"));
    }

    @Test
    void onlyOperatorsGetTheServersDiagnostics() throws Exception {
        HostExample host = Game.forge(dir);
        // A request from permission level 0 gets no heatmap, so no screen opens.
        host.player.permissionLevel = 0;
        WmbNetwork.requestHeatmap("minecraft:overworld", -1, -1, 3);
        host.tick(2);
        assertNull(host.client.f_91080_);
        host.player.permissionLevel = 2;
        WmbNetwork.requestHeatmap("minecraft:overworld", -1, -1, 3);
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("origin=(-1,-1) size=3x3"));
        // Detail requests are checked too: at level 0 no targetMul appears, at level 2 it does.
        host.player.permissionLevel = 0;
        host.run("click 410 260");
        host.tick(2);
        assertFalse(render(host, 0, 0).shows("targetMul: "));
        host.player.permissionLevel = 2;
        host.run("click 410 260");
        host.tick(2);
        assertTrue(render(host, 0, 0).shows("targetMul: "));
    }

    @Test
    void lyingPacketsAreRefusedBeforeAnythingIsAllocated() throws Exception {
        HostExample host = Game.forge(dir);
        FriendlyByteBuf heatmap = new FriendlyByteBuf(Unpooled.buffer());
        // The packet claims 3000 cells but carries no cell bytes, so the reader must refuse it by
        // comparing against the readable bytes.
        heatmap.m_130130_(0).m_130130_(0).m_130130_(0).m_130130_(3000).m_130103_(1L).writeDouble(20);
        FriendlyByteBuf request = new FriendlyByteBuf(Unpooled.buffer());
        // A length of one billion followed by only 16 bytes.
        request.m_130130_(1_000_000_000).writeBytes(new byte[16]);
        FriendlyByteBuf detail = new FriendlyByteBuf(Unpooled.buffer());
        // A valid one-byte string and fields, then a final length of -1 with nothing after it; the
        // negative length is refused the same way.
        detail.m_130130_(1).writeByte('x');
        detail.m_130130_(0).m_130130_(0).writeFloat(1).writeFloat(1);
        for (int i = 0; i < 6; i++) detail.m_130130_(1);
        detail.m_130103_(5L).m_130130_(-1);

        // Packet failures are logged to System.err, which is swapped for a buffer here and
        // restored in finally so later output prints normally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            NetworkManager.sendToPlayer(host.player, WmbNetwork.HEATMAP_S2C, heatmap);
            NetworkManager.sendToServer(WmbNetwork.REGION_DETAIL_C2S, request);
            NetworkManager.sendToPlayer(host.player, WmbNetwork.REGION_DETAIL_S2C, detail);
            host.tick(2);
        } finally {
            System.setErr(err);
        }
        // None of the three packets opens a screen or logs a screen event.
        assertNull(host.client.f_91080_);
        assertFalse(host.output.stream().anyMatch(l -> l.startsWith("[screen]")));
        assertEquals(List.of(
                "[network] S2C packet wmb:heatmap failed: java.lang.IndexOutOfBoundsException: Heatmap size 3000 exceeds readable bytes 0",
                "[network] C2S packet wmb:region_detail_req failed: java.lang.IndexOutOfBoundsException: Length 1000000000 exceeds readable bytes 16",
                "[network] S2C packet wmb:region_detail failed: java.lang.IndexOutOfBoundsException: Length -1 exceeds readable bytes 0"),
                log.toString().lines().toList());
    }
}
