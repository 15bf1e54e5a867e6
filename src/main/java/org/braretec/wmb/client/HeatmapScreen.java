/*
 * Draws a grid of per-region statistics from a RegionalTpsService.Heatmap. When cells would be too
 * small, it can merge square blocks of regions into larger cells, and the user can select, pan and
 * zoom. calculateLOD turns hm into the lod* arrays that drawing, tooltips and clicks all read, so
 * it must run again whenever hm, the LOD flag or the screen bounds change. Selecting a single
 * region sends WmbNetwork.requestRegionDetail, and onRegionDetail accepts a reply only if it
 * matches the selection; a merged cell builds its detail locally instead. Pan and zoom send
 * WmbNetwork.requestHeatmap, and setHeatmap swaps in new data. Each frame records the hint-line
 * hitboxes that the next click tests.
 */
package org.braretec.wmb.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.wmb.network.WmbNetwork;
import org.braretec.wmb.regional.RegionalTpsService;

public class HeatmapScreen extends Screen {
    /**
     * Replaced by setHeatmap; calculateLOD returns early when it is null, and the constructor
     * reads hm.size directly.
     */
    private RegionalTpsService.Heatmap hm;
    /**
     * The same layout expressions (f_96543_ - padding*2 and f_96544_ - padding*3 - 40) appear in
     * calculateLOD, the click handler, render and the pan release, so this one value moves the
     * grid consistently everywhere.
     */
    private int padding = 16;
    /**
     * Detail for a single selected region. At most one of detail and mergedDetail is non-null,
     * because each place that sets one clears the other.
     */
    private RegionalTpsService.RegionDetail detail;
    /**
     * Integer.MIN_VALUE in both means no selection. For a merged cell the pair holds the clamped
     * center region, not the block's corner.
     */
    private int selectedRx = Integer.MIN_VALUE, selectedRz = Integer.MIN_VALUE;

    // Grid pan drag state
    private boolean dragging = false;
    /**
     * Right-button pan state: the press point and the heatmap origin at press time. The pan is
     * applied once, on release, from the total offset.
     */
    private double dragStartX;
    private double dragStartY;
    private int dragStartOriginRx;
    private int dragStartOriginRz;

    // LOD (Level of Detail) settings
    private int lodLevel = 1; // 1=個別表示, 2=2x2統合, 3=3x3統合, etc.
    /**
     * Upper bound for lodLevel; calculateLOD also caps it at the grid size.
     */
    private int maxLodLevel = 16; // 最大統合レベル
    /**
     * With LOD on, a base cell narrower than this many pixels triggers merging.
     */
    private int minCellSize = 8; // これより小さいセルはLODで統合する
    private int maxCellSize = 64; // セルの最大サイズ
    /**
     * Toggled by clicking the hint line outside the mode label. While false, calculateLOD always
     * sets lodLevel to 1.
     */
    private boolean lodEnabled = false; // LOD機能のON/OFF
    /**
     * Size of the heatmap given to the constructor. Scroll zoom never requests a size above it, so
     * zooming out is bounded by the first view.
     */
    private final int originalHeatmapSize; // 元のヒートマップサイズを記録
    // Cached layout inputs to avoid expensive LOD recomputation every frame
    private int lastCalcWidth = -1;
    private int lastCalcHeight = -1;
    private int lastCalcHmSize = -1;
    /**
     * Starts as the opposite of lodEnabled so the cache can never match before the first
     * calculateLOD; the constructor's call then overwrites all four values.
     */
    private boolean lastCalcLodEnabled = !lodEnabled;

    // Legend toggle hitbox (screen coordinates)
    private int legendX1 = -1, legendY1 = -1, legendX2 = -1, legendY2 = -1;

    // LOD-aware aggregated data for rendering
    private double[][] lodAvgMs;
    /**
     * Every lod* array is lodGridSize square and indexed [row][col]. Row offsets rz and col
     * offsets rx from the heatmap origin, and each cell covers a lodLevel by lodLevel block of
     * source regions. lodMultiplier holds the largest multiplier in the block.
     */
    private int[][] lodMultiplier;
    /**
     * Edge cells hold fewer than lodLevel squared regions when hm.size is not a multiple of
     * lodLevel.
     */
    private int[][] lodRegionCount; // 各LODセルが含むリージョン数
    /**
     * Equals ceil(hm.size / lodLevel) and is the divisor in every cell-size formula, so it must be
     * computed before the first render or click.
     */
    private int lodGridSize;

    // Additional heatmap data (kept separate to reuse LOD aggregation)
    private double[][] lodAvgMem;
    /**
     * Player counts are summed over the block, unlike memory and ms, which are averaged.
     */
    private int[][] lodPlayerCount;
    /**
     * Most frequent priority in the block.
     */
    private RegionalTpsService.RegionStats.RegionPriority[][] lodPriority;

    /**
     * Selects which lod* array drives cell colour and the tooltip's second line. The mode label
     * cycles through the values in declaration order and wraps to the first.
     */
    private enum ColorMode { AI_MS, MEM_MB, PLAYERS, PRIORITY }
    private ColorMode colorMode = ColorMode.AI_MS;
    // Mode button hitbox (positioned inside legend measured text)
    private int modeX1 = -1, modeY1 = -1, modeX2 = -1, modeY2 = -1;

    // Resizable and movable detail panel
    private ResizablePanel detailPanel;
    
    /**
     * Screen rectangle with a 20-pixel title bar, moved by that bar or resized from an 8-pixel
     * border band. A press calls startDrag or startResize to snapshot position and size, drag
     * events apply the total mouse offset to that snapshot, and stopDrag ends either gesture.
     */
    private static class ResizablePanel {
        public int x, y, width, height;
        public int minWidth, minHeight;
        public boolean dragging = false;
        public boolean resizing = false;
        public double dragStartX, dragStartY;
        public int dragStartPanelX, dragStartPanelY;
        public int dragStartWidth, dragStartHeight;
        public String title;
        /**
         * When false the panel is not drawn and isMouseInPanel fails, but isMouseInTitleBar does
         * not check this flag.
         */
        public boolean visible = true;
        
        /**
         * Width of the band along each edge that counts as a resize handle; drawResizeHandles
         * draws its corner squares with the same 8 pixels.
         */
        private static final int RESIZE_BORDER = 8;
        
        public ResizablePanel(String title, int x, int y, int width, int height, int minWidth, int minHeight) {
            this.title = title;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }
        
        /**
         * The 20 pixels match the title bar drawn in renderDetailPanel.
         */
        public boolean isMouseInTitleBar(double mx, double my) {
            return mx >= this.x && mx < this.x + this.width &&
                   my >= this.y && my < this.y + 20;
        }
        
        /**
         * Corners are tested before edges, so a point within 8 pixels of two edges resizes both.
         * For example, on a 300x150 panel at (50,50), the point (345,196) is past 342 and 192, so
         * it returns SE. A hidden panel or a point outside it returns NONE.
         */
        public ResizeHandle getResizeHandle(double mx, double my) {
            if (!isMouseInPanel(mx, my)) return ResizeHandle.NONE;
            
            boolean nearLeft = mx < this.x + RESIZE_BORDER;
            boolean nearRight = mx > this.x + this.width - RESIZE_BORDER;
            boolean nearTop = my < this.y + RESIZE_BORDER;
            boolean nearBottom = my > this.y + this.height - RESIZE_BORDER;
            
            if (nearRight && nearBottom) return ResizeHandle.SE;
            if (nearLeft && nearBottom) return ResizeHandle.SW;
            if (nearRight && nearTop) return ResizeHandle.NE;
            if (nearLeft && nearTop) return ResizeHandle.NW;
            if (nearRight) return ResizeHandle.E;
            if (nearLeft) return ResizeHandle.W;
            if (nearBottom) return ResizeHandle.S;
            if (nearTop) return ResizeHandle.N;
            
            return ResizeHandle.NONE;
        }
        
        public boolean isMouseInPanel(double mx, double my) {
            return this.visible && mx >= this.x && mx < this.x + this.width &&
                   my >= this.y && my < this.y + this.height;
        }
        
        /**
         * Saves the press point and panel origin, so updateDrag uses the total offset since the
         * press rather than per-event deltas, and rounding does not build up.
         */
        public void startDrag(double mx, double my) {
            this.dragging = true;
            this.dragStartX = mx;
            this.dragStartY = my;
            this.dragStartPanelX = this.x;
            this.dragStartPanelY = this.y;
        }
        
        /**
         * Also saves width and height, because the W and N handles must shift the origin by
         * exactly the size change to keep the opposite edge fixed.
         */
        public void startResize(double mx, double my) {
            this.resizing = true;
            this.dragStartX = mx;
            this.dragStartY = my;
            this.dragStartPanelX = this.x;
            this.dragStartPanelY = this.y;
            this.dragStartWidth = this.width;
            this.dragStartHeight = this.height;
        }
        
        /**
         * Clamps the panel so it stays inside the given bounds. With screenWidth 400 and width
         * 300, x stays within 0..100; if the panel is wider than the bounds, the outer max wins
         * and x becomes 0.
         */
        public void updateDrag(double mx, double my, int screenWidth, int screenHeight) {
            if (this.dragging) {
                int newX = (int) (this.dragStartPanelX + (mx - this.dragStartX));
                int newY = (int) (this.dragStartPanelY + (my - this.dragStartY));
                this.x = Math.max(0, Math.min(screenWidth - this.width, newX));
                this.y = Math.max(0, Math.min(screenHeight - this.height, newY));
            }
        }
        
        /**
         * Sizes never drop below minWidth or minHeight, and the W and N handles and their corners
         * shift the origin by the clamped change. Pressing the left edge of a 300-wide panel at
         * x=50 and moving right 80 gives width max(250,220)=250 and x=50+50=100. The final clamp
         * only moves the panel; it never shrinks it to fit.
         */
        public void updateResize(double mx, double my, ResizeHandle handle, int screenWidth, int screenHeight) {
            if (!this.resizing) return;
            
            int deltaX = (int) (mx - this.dragStartX);
            int deltaY = (int) (my - this.dragStartY);
            
            switch (handle) {
                case E:
                    this.width = Math.max(this.minWidth, this.dragStartWidth + deltaX);
                    break;
                case W:
                    int newWidth = Math.max(this.minWidth, this.dragStartWidth - deltaX);
                    this.x = this.dragStartPanelX + (this.dragStartWidth - newWidth);
                    this.width = newWidth;
                    break;
                case S:
                    this.height = Math.max(this.minHeight, this.dragStartHeight + deltaY);
                    break;
                case N:
                    int newHeight = Math.max(this.minHeight, this.dragStartHeight - deltaY);
                    this.y = this.dragStartPanelY + (this.dragStartHeight - newHeight);
                    this.height = newHeight;
                    break;
                case SE:
                    this.width = Math.max(this.minWidth, this.dragStartWidth + deltaX);
                    this.height = Math.max(this.minHeight, this.dragStartHeight + deltaY);
                    break;
                case SW:
                    int newW = Math.max(this.minWidth, this.dragStartWidth - deltaX);
                    this.x = this.dragStartPanelX + (this.dragStartWidth - newW);
                    this.width = newW;
                    this.height = Math.max(this.minHeight, this.dragStartHeight + deltaY);
                    break;
                case NE:
                    this.width = Math.max(this.minWidth, this.dragStartWidth + deltaX);
                    int newH = Math.max(this.minHeight, this.dragStartHeight - deltaY);
                    this.y = this.dragStartPanelY + (this.dragStartHeight - newH);
                    this.height = newH;
                    break;
                case NW:
                    int newW2 = Math.max(this.minWidth, this.dragStartWidth - deltaX);
                    int newH2 = Math.max(this.minHeight, this.dragStartHeight - deltaY);
                    this.x = this.dragStartPanelX + (this.dragStartWidth - newW2);
                    this.y = this.dragStartPanelY + (this.dragStartHeight - newH2);
                    this.width = newW2;
                    this.height = newH2;
                    break;
            }
            
            this.x = Math.max(0, Math.min(screenWidth - this.width, this.x));
            this.y = Math.max(0, Math.min(screenHeight - this.height, this.y));
        }
        
        /**
         * Clears both flags, so one call ends whichever gesture is in progress.
         */
        public void stopDrag() {
            this.dragging = false;
            this.resizing = false;
        }
    }
    
    /**
     * Edge or corner found at press time. It is kept in currentResizeHandle and passed to
     * updateResize until release.
     */
    private enum ResizeHandle {
        NONE, N, S, E, W, NE, NW, SE, SW
    }
    
    private ResizeHandle currentResizeHandle = ResizeHandle.NONE;
    
    // Merged LOD region detail (since individual detail only works for 1x1)
    private MergedRegionDetail mergedDetail;
    
    /**
     * Fixed snapshot shown in the panel for a merged cell. rx and rz are the clamped center
     * region, the averages come from the lod* arrays, and the counts are estimated totals over the
     * block.
     */
    private static class MergedRegionDetail {
        public final String dim;
        public final int rx, rz;  // Center region coordinates
        public final double avgMs;
        public final int multiplier;
        public final int entityCount;
        public final int mobCount;
        public final int lastActiveTicks;
        public final int lastBeCount;
        public final int lastSchedTickCount;
        /**
         * Holds the array passed in; drawSparkline reads it on every frame while this detail is
         * shown.
         */
        public final double[] msHistory;
        public final int regionCount;  // Number of regions merged
        public final double avgMemMB;
        public final int totalPlayers;
        public final RegionalTpsService.RegionStats.RegionPriority priority;
        
        public MergedRegionDetail(String dim, int rx, int rz, double avgMs, int multiplier,
                                 int entityCount, int mobCount, int lastActiveTicks,
                                 int lastBeCount, int lastSchedTickCount,
                                 double[] msHistory, int regionCount, double avgMemMB,
                                 int totalPlayers, RegionalTpsService.RegionStats.RegionPriority priority) {
            this.dim = dim;
            this.rx = rx;
            this.rz = rz;
            this.avgMs = avgMs;
            this.multiplier = multiplier;
            this.entityCount = entityCount;
            this.mobCount = mobCount;
            this.lastActiveTicks = lastActiveTicks;
            this.lastBeCount = lastBeCount;
            this.lastSchedTickCount = lastSchedTickCount;
            this.msHistory = msHistory;
            this.regionCount = regionCount;
            this.avgMemMB = avgMemMB;
            this.totalPlayers = totalPlayers;
            this.priority = priority;
        }
    }
    
    /**
     * Builds a new screen for the given heatmap and passes it to m_91152_. The heatmap must be
     * non-null, because the constructor reads its size.
     */
    public static void open(RegionalTpsService.Heatmap hm) {
        Minecraft.m_91087_().m_91152_(new HeatmapScreen(hm));
    }

    /**
     * Records hm.size as the zoom-out ceiling and computes the LOD arrays at once, so render and
     * click code never meet null arrays. The layout is computed again in m_7856_ and whenever
     * render sees changed inputs.
     */
    public HeatmapScreen(RegionalTpsService.Heatmap hm) {
        super(Component.m_237113_("WMB Regional TPS Heatmap"));
        this.hm = hm;
        this.originalHeatmapSize = hm.size; // Store original size
        // Initialize detail panel
        this.detailPanel = new ResizablePanel("Region Details", 50, 50, 300, 150, 250, 120);
        // Initial LOD calculation
        calculateLOD();
    }
    
    /**
     * Picks lodLevel from the space left for the grid, fills the lod* arrays, then records its
     * inputs for the cache check in render. With LOD on, f_96543_=400, f_96544_=300 and
     * hm.size=64: availW=368, availH=212, baseCellSize=min(5,3)=3. Then 8/3 rounds up to 3, then
     * to the power of two 4, which is within min(16,64), and lodGridSize=ceil(64/4)=16. With LOD
     * off every LOD cell is exactly one region.
     */
    private void calculateLOD() {
        if (hm == null) return;
        
        int gridSize = hm.size;
        // The max with 1 keeps the later divisions positive even when the computed space is zero
        // or negative.
        int availW = Math.max(1, this.f_96543_ - padding * 2);
        int availH = Math.max(1, this.f_96544_ - padding * 3 - 40);
        int baseCellSize = Math.max(1, Math.min(availW / Math.max(1, gridSize),
                                   availH / Math.max(1, gridSize)));

        // Calculate optimal LOD level - only if LOD is enabled
        int targetLOD = 1; // Default: no merging
        if (lodEnabled) {
            if (baseCellSize < minCellSize) {
                // セルが小さすぎる場合のみLODを適用
                double requiredLOD = (double) minCellSize / baseCellSize;
                targetLOD = (int) Math.ceil(requiredLOD);
                // 2の累乗に調整
                targetLOD = roundUpPowerOfTwo(targetLOD);
                // Caps the level at maxLodLevel and at gridSize, so a block never exceeds the
                // whole grid. The capped value need not be a power of two, for example 10 when
                // gridSize is 10.
                targetLOD = Math.max(1, Math.min(targetLOD, Math.min(maxLodLevel, gridSize)));
            }
        }
        lodLevel = Math.max(1, targetLOD);
        
        // Calculate LOD grid dimensions
        lodGridSize = (int) Math.ceil((double) gridSize / lodLevel);
        
        // Allocate LOD arrays
        lodAvgMs = new double[lodGridSize][lodGridSize];
        lodAvgMem = new double[lodGridSize][lodGridSize];
        lodPlayerCount = new int[lodGridSize][lodGridSize];
        lodPriority = new RegionalTpsService.RegionStats.RegionPriority[lodGridSize][lodGridSize];
        lodMultiplier = new int[lodGridSize][lodGridSize];
        lodRegionCount = new int[lodGridSize][lodGridSize];
        
        // Aggregate data for merged regions
        for (int lr = 0; lr < lodGridSize; lr++) {
            for (int lc = 0; lc < lodGridSize; lc++) {
                double totalMs = 0;
                double totalMem = 0;
                int totalPlayers = 0;
                // maxMul starts at 1, so a block whose regions all report a multiplier below 1
                // still stores 1.
                int maxMul = 1;
                int regionCount = 0;
                
                // For priority, count occurrences
                int[] priorityCounts = new int[RegionalTpsService.RegionStats.RegionPriority.values().length];
                
                // Aggregate from all cells in this LOD region
                for (int dr = 0; dr < lodLevel; dr++) {
                    for (int dc = 0; dc < lodLevel; dc++) {
                        int r = lr * lodLevel + dr;
                        int c = lc * lodLevel + dc;
                        // Skips positions past the grid edge. With hm.size=10 and lodLevel=4,
                        // lodGridSize is 3 and the last row and column of blocks span only 2
                        // regions: edge cells hold 8 regions and the corner cell holds 4.
                        if (r < gridSize && c < gridSize) {
                            totalMs += hm.avgMs[r][c];
                            totalMem += hm.avgMem[r][c];
                            totalPlayers += hm.playerCount[r][c];
                            maxMul = Math.max(maxMul, hm.multiplier[r][c]);

                            // Count priority occurrences
                            RegionalTpsService.RegionStats.RegionPriority pr = hm.priority[r][c];
                            // Counting by ordinal finds the most common priority without a map.
                            priorityCounts[pr.ordinal()]++;
                            regionCount++;
                        }
                    }
                }
                
                // Store aggregated data
                lodAvgMs[lr][lc] = regionCount > 0 ? totalMs / regionCount : 0;
                // Averages divide by the regions actually inside the grid. Because lodGridSize is
                // a ceiling and lodLevel never exceeds gridSize when merging, every cell has at
                // least one region.
                lodAvgMem[lr][lc] = regionCount > 0 ? totalMem / regionCount : 0;
                lodPlayerCount[lr][lc] = totalPlayers;
                lodMultiplier[lr][lc] = maxMul;
                lodRegionCount[lr][lc] = regionCount;
                
                // Find most common priority
                int maxCount = -1;
                int maxIdx = 0;
                // The strict greater-than keeps the first maximum, so ties go to the lowest
                // ordinal; counts 2,2,0 pick the first priority.
                for (int i = 0; i < priorityCounts.length; i++) {
                    if (priorityCounts[i] > maxCount) {
                        maxCount = priorityCounts[i];
                        maxIdx = i;
                    }
                }
                lodPriority[lr][lc] = RegionalTpsService.RegionStats.RegionPriority.values()[maxIdx];
            }
        }

        // cache calc inputs
        lastCalcWidth = this.f_96543_;
        // These four values must match what render compares, or calculateLOD would run on every
        // frame.
        lastCalcHeight = this.f_96544_;
        lastCalcHmSize = hm.size;
        lastCalcLodEnabled = lodEnabled;
    }
    
    /**
     * Returns the smallest power of two not below n by copying the highest set bit of n-1 into
     * every lower bit. For n=5, 4 is binary 100, which becomes 111=7, and 7+1 gives 8; n=4 gives
     * 4. Inputs of 1 or less return 1.
     */
    private static int roundUpPowerOfTwo(int n) {
        if (n <= 1) return 1;
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
    }

    /**
     * Recomputes LOD with the current bounds, then pulls the panel left or up when its far edge
     * would pass f_96543_ or f_96544_. Only those upper limits are applied here.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Calculate LOD on init to ensure initial state is correct
        calculateLOD();
        
        // Keep detail panel inside the screen
        this.detailPanel.x = Math.min(this.detailPanel.x, this.f_96543_ - this.detailPanel.width);
        this.detailPanel.y = Math.min(this.detailPanel.y, this.f_96544_ - this.detailPanel.height);
    }

    /**
     * Handles a press in priority order: mode label, the rest of the hint line (LOD toggle), the
     * detail panel, then the grid. Each branch returns true, so later branches never see the same
     * click. The hint hitboxes come from the last render; they stay at -1 until the first render,
     * which disables the first two branches.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // If clicking the mode toggle button inside the legend, toggle mode and do not change LOD
        if (button == 0 && modeX1 >= 0) {
            // The mode box is the tail of the legend box, so it has to be tested before the LOD
            // toggle.
            if (mx >= modeX1 && mx <= modeX2 && my >= modeY1 && my <= modeY2) {
                switch (colorMode) {
                    case AI_MS -> colorMode = ColorMode.MEM_MB;
                    case MEM_MB -> colorMode = ColorMode.PLAYERS;
                    case PLAYERS -> colorMode = ColorMode.PRIORITY;
                    case PRIORITY -> colorMode = ColorMode.AI_MS;
                }
                return true;
            }
        }

        // 凡例クリックでLOD切り替え
        if (button == 0 && legendX1 >= 0) {
            boolean insideLegend = mx >= legendX1 && mx <= legendX2 && my >= legendY1 && my <= legendY2;
            boolean insideMode = modeX1 >= 0 && mx >= modeX1 && mx <= modeX2 && my >= modeY1 && my <= modeY2;
            if (insideLegend && !insideMode) {
                // Flips LOD and recomputes at once, so the next frame and any later click use the
                // new lodGridSize.
                lodEnabled = !lodEnabled;
                calculateLOD();
                return true;
            }
        }

        // Clicks on the detail panel
        if (detailPanel.visible && detailPanel.isMouseInPanel(mx, my)) {
            // Only the left button starts a resize or move. Any other press inside the panel is
            // still consumed, so it cannot select a grid cell underneath.
            if (button == 0) {
                // Check for resize handle
                currentResizeHandle = detailPanel.getResizeHandle(mx, my);
                // Resize is tested before the title bar, so a press in the top 8 pixels of the
                // title bar resizes instead of moving.
                if (currentResizeHandle != ResizeHandle.NONE) {
                    detailPanel.startResize(mx, my);
                    return true;
                }
                // Check for title bar drag
                if (detailPanel.isMouseInTitleBar(mx, my)) {
                    detailPanel.startDrag(mx, my);
                    return true;
                }
            }
            return true; // Don't pass through to grid
        }

        // Recompute layout values so this click handling uses same geometry as render
        int availW = this.f_96543_ - padding * 2;
        int availH = this.f_96544_ - padding * 3 - 40;
        // The max with 2 matches render. With f_96543_=400, f_96544_=300 and lodGridSize=16, cells
        // are min(368/16, 212/16)=min(23,13)=13 pixels and gx0=(400-208)/2=96.
        int cellSize = Math.max(2, Math.min(availW / lodGridSize,
                                           availH / lodGridSize));
        int gridWidth = cellSize * lodGridSize;
        int gridHeight = cellSize * lodGridSize;
        int gx0 = (this.f_96543_ - gridWidth) / 2;
        // The grid top sits 20 pixels below the padding, under the title and info lines.
        int gy0 = padding + 20;

        // hit-test grid using same coordinates as rendering
        if (mx >= gx0 && mx < gx0 + gridWidth && my >= gy0 && my < gy0 + gridHeight && cellSize > 0) {
            // The right button starts a pan. The current origin is captured so the release can
            // compute the new origin from the total mouse offset.
            if (button == 1) { // right-click -> start drag
                this.dragging = true;
                this.dragStartX = mx;
                this.dragStartY = my;
                this.dragStartOriginRx = hm.originRx;
                this.dragStartOriginRz = hm.originRz;
                return true;
            } else {
                // Left click - get LOD grid coordinates
                int c = (int) ((mx - gx0) / cellSize);
                // Any button other than the right selects a cell. Row and column come from integer
                // division by cellSize, so mx=150 with gx0=96 and 13-pixel cells gives column 4.
                int r = (int) ((my - gy0) / cellSize);
                if (r >= 0 && r < lodGridSize && c >= 0 && c < lodGridSize) {
                    // Always show detail panel
                    detailPanel.visible = true;

                    // Calculate the base region coordinates for this LOD cell
                    if (lodLevel > 1) {
                        // For merged regions, calculate the center region of the LOD cell
                        int startRow = r * lodLevel;
                        int startCol = c * lodLevel;
                        // The center is the block start plus half the block. For lodLevel 4 and
                        // r=2 that is row 8+2=10; the clamp keeps a partial edge block's center
                        // inside the grid.
                        int centerRow = startRow + lodLevel / 2;
                        int centerCol = startCol + lodLevel / 2;

                        // Clamp to actual grid bounds
                        centerRow = Math.min(centerRow, hm.size - 1);
                        centerCol = Math.min(centerCol, hm.size - 1);

                        // Columns offset rx and rows offset rz, matching the [row][col] order of
                        // the hm arrays.
                        int rx = hm.originRx + centerCol;
                        int rz = hm.originRz + centerRow;
                        selectedRx = rx;
                        selectedRz = rz;
                        // Both details are cleared before the merged one is built, so the panel
                        // never pairs an earlier reply with the new selection.
                        detail = null; // Clear individual detail
                        mergedDetail = null;
                        
                        // For merged regions, build the detail locally from aggregated data
                        createMergedRegionDetail(r, c);
                    } else {
                        // Individual region detail
                        int rx = hm.originRx + c;
                        int rz = hm.originRz + r;
                        selectedRx = rx;
                        selectedRz = rz;
                        detail = null;
                        mergedDetail = null;
                        // The selection is set before the request, so onRegionDetail can reject
                        // replies for other regions; until one arrives the panel shows its
                        // placeholder line.
                        WmbNetwork.requestRegionDetail(hm.dim, rx, rz);
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }
    
    /**
     * Builds mergedDetail for one LOD cell from heatmap data alone. Averages, max multiplier,
     * region count, memory, players and priority come from the lod* arrays, while entity, mob, BE
     * and schedule counts are derived from avgMs and multiplier. It reads selectedRx and
     * selectedRz, so the caller must set them first.
     */
    private void createMergedRegionDetail(int lodRow, int lodCol) {
        // Individual region details are not available for merged areas,
        // so the values are estimated from the heatmap data
        
        // Calculate region statistics from heatmap data
        int totalEntities = 0;
        int totalMobs = 0;
        int totalActiveTicks = 0;
        int totalBeCount = 0;
        int totalSchedTicks = 0;
        int validRegions = 0;
        
        // Aggregate data from all regions in this LOD cell
        for (int dr = 0; dr < lodLevel; dr++) {
            for (int dc = 0; dc < lodLevel; dc++) {
                int r = lodRow * lodLevel + dr;
                int c = lodCol * lodLevel + dc;
                if (r < hm.size && c < hm.size) {
                    // Estimate values from heatmap data
                    // These are rough estimates based on AI time
                    int estimatedEntities = Math.max(1, (int)(hm.avgMs[r][c] * 2));
                    totalEntities += estimatedEntities;
                    totalMobs += estimatedEntities / 3; // Rough estimate
                    // Active ticks add each multiplier, and schedule ticks add five per multiplier
                    // unit, so multiplier 2 adds 2 and 10.
                    totalActiveTicks += hm.multiplier[r][c];
                    totalBeCount += estimatedEntities / 10; // Rough estimate
                    totalSchedTicks += hm.multiplier[r][c] * 5; // Rough estimate
                    validRegions++;
                }
            }
        }
        
        // Create history array from average
        double[] history = new double[20];
        // Twenty samples, each the cell average times a factor in [0.8, 1.2). The graph changes
        // each time the cell is clicked, but it stays steady between frames because the array is
        // stored.
        for (int i = 0; i < 20; i++) {
            // Create a simple history based on average with some variation
            history[i] = lodAvgMs[lodRow][lodCol] * (0.8 + Math.random() * 0.4);
        }
        
        // Create merged detail object with aggregated data
        this.mergedDetail = new MergedRegionDetail(
            hm.dim, selectedRx, selectedRz,
            lodAvgMs[lodRow][lodCol],  // avgMs
            lodMultiplier[lodRow][lodCol],  // multiplier
            totalEntities, totalMobs,
            totalActiveTicks, totalBeCount, totalSchedTicks,
            history,
            lodRegionCount[lodRow][lodCol],
            lodAvgMem[lodRow][lodCol],
            lodPlayerCount[lodRow][lodCol],
            lodPriority[lodRow][lodCol]
        );
        
        this.detail = null; // Don't use individual detail for merged
    }

    /**
     * Accepts a reply only for the current heatmap dimension and the current selection, so a late
     * reply for an earlier click is dropped. When a merged cell is selected, the selection holds
     * its center, so a reply for exactly that region replaces the merged view.
     */
    public void onRegionDetail(RegionalTpsService.RegionDetail detail) {
        // 現在のディメンションと選択中のリージョンに一致する場合のみ反映
        if (detail == null) return;
        if (!hm.dim.equals(detail.dim)) return;
        if (detail.rx != selectedRx || detail.rz != selectedRz) return;
        this.detail = detail;
        this.mergedDetail = null; // Clear merged detail when individual detail arrives
    }

    /**
     * Replaces hm and recomputes LOD before the selection check, so the lod* arrays match the new
     * grid before the next frame. A selection outside the new window clears both details and hides
     * the panel; one still inside keeps whatever detail is shown.
     */
    public void setHeatmap(RegionalTpsService.Heatmap hm) {
        // re-render after new heatmap arrives
        this.hm = hm;
        calculateLOD(); // Recalculate LOD for new data
        // Check if selected region is still within new size
        if (selectedRx != Integer.MIN_VALUE) {
            // Bounds are half-open: from the origin up to origin+size-1 on each axis.
            boolean xOK = selectedRx >= hm.originRx && selectedRx < hm.originRx + hm.size;
            boolean zOK = selectedRz >= hm.originRz && selectedRz < hm.originRz + hm.size;
            if (!xOK || !zOK) {
                selectedRx = Integer.MIN_VALUE;
                selectedRz = Integer.MIN_VALUE;
                detail = null;
                mergedDetail = null;
                detailPanel.visible = false;
            }
        }
    }

    /**
     * Mouse movement with a button held moves or resizes the panel, using the handle chosen at
     * press. Grid panning is not updated here; it takes effect only on release.
     */
    @Override
    public boolean m_7979_(double mx, double my, int button, double dragX, double dragY) {
        // Handle detail panel drag/resize first
        if (detailPanel.dragging) {
            detailPanel.updateDrag(mx, my, this.f_96543_, this.f_96544_);
            return true;
        }
        if (detailPanel.resizing) {
            detailPanel.updateResize(mx, my, currentResizeHandle, this.f_96543_, this.f_96544_);
            return true;
        }
        
        return super.m_7979_(mx, my, button, dragX, dragY);
    }
    
    /**
     * Draws the panel background, title bar, close glyph and position line. It then draws either a
     * placeholder, the merged estimate view or the server detail view, and the last two end in a
     * sparkline sized to the remaining height. The header follows lodLevel at draw time, not which
     * kind of detail is held.
     */
    private void renderDetailPanel(GuiGraphics gg) {
        if (!detailPanel.visible) return;
        
        // Draw panel background
        gg.m_280509_(detailPanel.x, detailPanel.y, 
                detailPanel.x + detailPanel.width, detailPanel.y + detailPanel.height, 
                0x90000000);
        
        // Draw title bar
        gg.m_280509_(detailPanel.x, detailPanel.y,
                detailPanel.x + detailPanel.width, detailPanel.y + 20,
                0xB0404040);
        String header = lodLevel > 1 ? "Merged Region Detail" : "Region Detail";
        gg.m_280488_(this.f_96547_, header, 
                     detailPanel.x + 6, detailPanel.y + 6, 0xFFFFFF);
        
        // Close button (X) in title bar
        String closeText = "\u00d7";
        int closeWidth = this.f_96547_.m_92895_(closeText);
        // This geometry must match the close hit test in m_6348_: 8 pixels from the right edge and
        // 6 pixels down.
        int closeX = detailPanel.x + detailPanel.width - closeWidth - 8;
        int closeY = detailPanel.y + 6;
        gg.m_280488_(this.f_96547_, closeText, closeX, closeY, 0xFFAAAAAA);
        
        // Draw content area
        int contentY = detailPanel.y + 25;
        // Content starts 25 pixels below the top, 5 pixels under the 20-pixel title bar.
        int contentHeight = detailPanel.height - 25;
        
        // Show position info
        if (selectedRx != Integer.MIN_VALUE) {
            String pos;
            // For merged cells, the region count is found by searching for the LOD cell whose
            // clamped center equals the selection, using the same center rule as the click
            // handler. If none matches, 0 is shown.
            if (lodLevel > 1) {
                // Calculate the actual region count for this LOD cell
                int actualRegionCount = 0;
                // Find which LOD cell this is from
                for (int lr = 0; lr < lodGridSize; lr++) {
                    for (int lc = 0; lc < lodGridSize; lc++) {
                        int startRow = lr * lodLevel;
                        int startCol = lc * lodLevel;
                        int centerRow = startRow + lodLevel / 2;
                        int centerCol = startCol + lodLevel / 2;
                        centerRow = Math.min(centerRow, hm.size - 1);
                        centerCol = Math.min(centerCol, hm.size - 1);
                        
                        if (hm.originRx + centerCol == selectedRx && 
                            hm.originRz + centerRow == selectedRz) {
                            actualRegionCount = lodRegionCount[lr][lc];
                            break;
                        }
                    }
                }
                pos = String.format("Center (%d,%d) - %d regions (%dx%d)", 
                                   selectedRx, selectedRz, actualRegionCount, lodLevel, lodLevel);
            } else {
                pos = String.format("Region (%d,%d)", selectedRx, selectedRz);
            }
            gg.m_280488_(this.f_96547_, pos, detailPanel.x + 6, contentY, 0xA0D0FF);
            contentY += 14;
        }
        
        // Show content based on whether we have individual or merged detail
        if (detail == null && mergedDetail == null) {
            gg.m_280488_(this.f_96547_, "Click a cell to see details...", 
                         detailPanel.x + 6, contentY, 0xC0C0C0);
        } else if (mergedDetail != null) {
            // Show merged region detail
            gg.m_280488_(this.f_96547_, String.format("avg avgAI: %.2f ms  maxMul: %d", 
                         mergedDetail.avgMs, mergedDetail.multiplier), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            // Add additional heatmap-relevant data
            gg.m_280488_(this.f_96547_, String.format("avgMem: %.1f MB  players: %d  prio: %s", 
                         mergedDetail.avgMemMB, mergedDetail.totalPlayers, String.valueOf(mergedDetail.priority)), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            gg.m_280488_(this.f_96547_, String.format("total entities: %d  mobs: %d", 
                         mergedDetail.entityCount, mergedDetail.mobCount), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            gg.m_280488_(this.f_96547_, String.format("total aiSteps: %d  BE: %d  sched: %d",
                         mergedDetail.lastActiveTicks, mergedDetail.lastBeCount,
                         mergedDetail.lastSchedTickCount), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            // Show that this is merged data
            gg.m_280488_(this.f_96547_, String.format("* Aggregated from %d regions", 
                         mergedDetail.regionCount), 
                         detailPanel.x + 6, contentY, 0x808080);
            contentY += 12;
            
            // Draw history graph
            int graphHeight = Math.max(20, contentHeight - (contentY - detailPanel.y - 25) - 10);
            // The graph gets the height left below the text, less 10, with a floor of 20. A
            // 150-high panel has contentHeight 125; the position line and five text lines use 74,
            // so the graph is max(20,125-74-10)=41 pixels tall.
            drawSparkline(gg, detailPanel.x + 6, contentY, detailPanel.width - 12, graphHeight, 
                         mergedDetail.msHistory);
        } else {
            // Show individual region detail
            gg.m_280488_(this.f_96547_, String.format("avgAI: %.2f ms  mul: %d", 
                         detail.avgMs, detail.multiplier), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            // Add additional heatmap-relevant data
            gg.m_280488_(this.f_96547_, String.format("avgMem: %.1f MB  prio: %s%s", 
                         detail.avgMem, String.valueOf(detail.priority),
                         detail.emergencyMode ? " (EMERGENCY)" : ""), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            gg.m_280488_(this.f_96547_, String.format("entities: %d  mobs: %d", 
                         detail.entityCount, detail.mobCount), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;
            
            gg.m_280488_(this.f_96547_, String.format("aiSteps: %d  BE: %d  sched: %d",
                         detail.lastActiveTicks, detail.lastBeCount,
                         detail.lastSchedTickCount), 
                         detailPanel.x + 6, contentY, 0xFFFFFF);
            contentY += 12;

            // Show multiplier info (relevant for heatmap visualization)
            gg.m_280488_(this.f_96547_, String.format("targetMul: %d  good: %d  bad: %d",
                         detail.targetMultiplier, detail.consecutiveGoodTicks, detail.consecutiveBadTicks),
                         detailPanel.x + 6, contentY, 0xA0A0A0);
            contentY += 12;
            
            // Draw history graph
            int graphHeight = Math.max(20, contentHeight - (contentY - detailPanel.y - 25) - 10);
            // The extra multiplier line leaves 12 pixels less here, so a 150-high panel gives
            // max(20,125-86-10)=29.
            drawSparkline(gg, detailPanel.x + 6, contentY, detailPanel.width - 12, graphHeight, 
                         detail.msHistory);
        }
        
        // Draw resize handles
        drawResizeHandles(gg);
    }
    
    /**
     * Marks only the four corner squares; edge resize bands respond to the mouse but are not
     * drawn.
     */
    private void drawResizeHandles(GuiGraphics gg) {
        // Draw visual indicators for resize handles
        int handleSize = 8;
        int x = detailPanel.x;
        int y = detailPanel.y;
        int w = detailPanel.width;
        int h = detailPanel.height;
        
        // Bottom-right resize handle
        gg.m_280509_(x + w - handleSize, y + h - handleSize, x + w, y + h, 0x80FFFFFF);
        
        // Bottom-left resize handle
        gg.m_280509_(x, y + h - handleSize, x + handleSize, y + h, 0x80FFFFFF);
        
        // Top-right resize handle
        gg.m_280509_(x + w - handleSize, y, x + w, y + handleSize, 0x80FFFFFF);
        
        // Top-left resize handle
        gg.m_280509_(x, y, x + handleSize, y + handleSize, 0x80FFFFFF);
    }

    /**
     * Scales each value as y + h - round(v/max*(h-1)), so with h=41 and max 5, v=2.5 lands 20
     * pixels above y+h. max starts at 1e-4, so all-zero data never divides by zero. A single
     * sample draws no segment, because the loop needs two.
     */
    private void drawSparkline(GuiGraphics gg, int x, int y, int w, int h, double[] data) {
        // background
        gg.m_280509_(x, y, x + w, y + h, 0x3000FF00);
        if (data == null || data.length == 0) return;
        // find max for normalization
        double max = 1e-4;
        for (double v : data) if (v > max) max = v;
    int n = data.length;
    gg.m_280488_(this.f_96547_, "AI ms", x, y - 10, 0xA0A0A0);

        // draw line
        int lastX = x;
        int lastY = y + h - (int) Math.round((data[0] / max) * (h - 1));
        int color = 0xFFFFA000; // orange
        for (int i = 1; i < n; i++) {
            // Spreads n samples over w-1 pixels; 20 samples on w=288 step about 15 pixels apart.
            int px = x + (i * (w - 1)) / (n - 1);
            int py = y + h - (int) Math.round((data[i] / max) * (h - 1));
            drawLine(gg, lastX, lastY, px, py, color);
            lastX = px; lastY = py;
        }
    }

    /**
     * Integer Bresenham for every direction. dy is kept negative so err=dx+dy balances both axes,
     * and each step moves x, y or both, depending on 2*err. Each pixel is a separate 1x1 fill, so
     * cost grows with line length.
     */
    private void drawLine(GuiGraphics gg, int x0, int y0, int x1, int y1, int color) {
        // Bresenham line, one pixel at a time
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, e2;
        int x = x0, y = y0;
        while (true) {
            gg.m_280509_(x, y, x+1, y+1, color);
            // Stops exactly at the end point after drawing it, so consecutive sparkline segments
            // share their joining pixel.
            if (x == x1 && y == y1) break;
            e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Draws one frame. It recalculates LOD only when the cached inputs differ and lays out the
     * grid with the same formulas as the click handler. It then fills cells by colorMode and draws
     * lines, numbers, legend and hint. Finally it records the hitboxes for the next click and
     * draws the tooltip and detail panel.
     */
    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        // Background
        this.m_280273_(gg);

        // Only recalculate LOD when window size, hm size or lod setting changed
        if (hm != null && (this.f_96543_ != lastCalcWidth || this.f_96544_ != lastCalcHeight ||
                           hm.size != lastCalcHmSize || lodEnabled != lastCalcLodEnabled)) {
            calculateLOD();
        }

        int availW = this.f_96543_ - padding * 2;
        int availH = this.f_96544_ - padding * 3 - 40;
        // Cells are at least 2 pixels, so a very dense grid can run past the available area
        // instead of collapsing to nothing.
        int cellSize = Math.max(2, Math.min(availW / lodGridSize,
                                           availH / lodGridSize));
        int gridWidth = cellSize * lodGridSize;
        int gridHeight = cellSize * lodGridSize;
        // Calculate grid location
        int gx0 = (this.f_96543_ - gridWidth) / 2;
        int gy0 = padding + 20;
    // Title

        gg.m_280137_(this.f_96547_, this.f_96539_.getString(), this.f_96543_ / 2, padding / 2, 0xFFFFFF);

        // Info
        String info = String.format("dim=%s origin=(%d,%d) size=%dx%d tick=%d gTPS=%.2f LOD=%dx%d [%s]",
                hm.dim, hm.originRx, hm.originRz, hm.size, hm.size, hm.tick, hm.globalTPS, 
                lodLevel, lodLevel, lodEnabled ? "Auto" : "Off");
        gg.m_280137_(this.f_96547_, info, this.f_96543_ / 2, padding, 0xA0A0A0);

        // Draw LOD-aware grid
        for (int lr = 0; lr < lodGridSize; lr++) {
            for (int lc = 0; lc < lodGridSize; lc++) {
                int x0 = gx0 + lc * cellSize;
                int y0 = gy0 + lr * cellSize;
                int x1 = x0 + cellSize - 1;
                int y1 = y0 + cellSize - 1;
                
                // Color based on LOD aggregated data
                int col = colorForCell(lr, lc);
                gg.m_280509_(x0, y0, x1, y1, col);
                
                // Draw border for merged cells
                if (lodLevel > 1) {
                    gg.m_280509_(x0, y0, x1, y0 + 1, 0x80FFFFFF); // Top border
                    gg.m_280509_(x0, y0, x0 + 1, y1, 0x80FFFFFF); // Left border
                }
            }
        }

        // Grid lines - different color for LOD mode
        int lineColor = (lodLevel > 1) ? 0x60FFFFFF : 0x40FFFFFF;
        
        // Grid lines
        for (int i = 0; i <= lodGridSize; i++) {
            // lodGridSize+1 lines per axis also close the right and bottom edges of the grid.
            int x = gx0 + i * cellSize;
            gg.m_280509_(x, gy0, x + 1, gy0 + gridHeight, lineColor);
        }
        for (int i = 0; i <= lodGridSize; i++) {
            int y = gy0 + i * cellSize;
            gg.m_280509_(gx0, y, gx0 + gridWidth, y + 1, lineColor);
        }
        
        // Draw numbers in cells
        if (cellSize >= 12) {
            // Text appears only on cells of 12 pixels and up. Merged cells stack the region count
            // 4 pixels above center and the max multiplier 6 pixels below.
            for (int lr = 0; lr < lodGridSize; lr++) {
                for (int lc = 0; lc < lodGridSize; lc++) {
                    int x0 = gx0 + lc * cellSize;
                    int y0 = gy0 + lr * cellSize;
                    
                    if (lodLevel > 1) {
                        // Show region count
                        String numText = String.valueOf(lodRegionCount[lr][lc]);
                        int textWidth = this.f_96547_.m_92895_(numText);
                        int textX = x0 + (cellSize - textWidth) / 2;
                        int textY = y0 + (cellSize - this.f_96547_.f_92710_) / 2 - 4;
                        gg.m_280488_(this.f_96547_, numText, textX, textY, 0xFF000000);
                        
                        // Show max multiplier
                        String mulText = "x" + lodMultiplier[lr][lc];
                        textWidth = this.f_96547_.m_92895_(mulText);
                        textX = x0 + (cellSize - textWidth) / 2;
                        textY = y0 + (cellSize - this.f_96547_.f_92710_) / 2 + 6;
                        gg.m_280488_(this.f_96547_, mulText, textX, textY, 0xFF800000);
                    } else {
                        // Show individual multiplier
                        String numText = String.valueOf(lodMultiplier[lr][lc]);
                        int textWidth = this.f_96547_.m_92895_(numText);
                        int textX = x0 + (cellSize - textWidth) / 2;
                        int textY = y0 + (cellSize - this.f_96547_.f_92710_) / 2;
                        gg.m_280488_(this.f_96547_, numText, textX, textY, 0xFF000000);
                    }
                }
            }
        }

        // Legend
        int legendY = gy0 + gridHeight + 8;
        String modeLabel = switch (colorMode) {
            case AI_MS -> "AI ms";
            case MEM_MB -> "Mem MB";
            case PLAYERS -> "Players";
            case PRIORITY -> "Priority";
        };
        String legend;
        if (lodLevel > 1) {
            legend = String.format("Color = %s, Number = region count, LOD = %dx%d merged",
                    modeLabel, lodLevel, lodLevel);
        } else {
            legend = String.format("Color = %s, Number = multiplier - Individual Regions", modeLabel);
        }
        gg.m_280137_(this.f_96547_, legend, this.f_96543_ / 2, legendY, 0xFFFFFF);

    // Legend hint: compute hitbox and draw (for LOD toggle)
    String hint = "Mouse wheel: zoom | Right-drag: pan | ESC: close"
        + " | LOD: " + (lodEnabled ? "Auto (click)" : "Off (click)")
        + " | Mode: " + modeLabel + " (click)";
    int hintY = legendY + 12;
    gg.m_280137_(this.f_96547_, hint, this.f_96543_ / 2, hintY, 0xA0A0A0);
    int w = this.f_96547_.m_92895_(hint);
    // Hitbox of the centred hint: half its measured width either side of f_96543_/2, one font line
    // tall. Both the LOD toggle and the mode label test these values on the next click.
    legendX1 = this.f_96543_ / 2 - w / 2;
    legendX2 = legendX1 + w;
    legendY1 = hintY;
    legendY2 = hintY + this.f_96547_.f_92710_;

    // Compute mode button hitbox inside legend text
    String preMode = "Mouse wheel: zoom | Right-drag: pan | ESC: close"
        + " | LOD: " + (lodEnabled ? "Auto (click)" : "Off (click)")
        + " | Mode: ";
    // preMode repeats the hint up to the mode label, so its width gives the label's left edge; the
    // mode box runs from there to the end of the hint, covering the label and " (click)". If the
    // hint text changes, this prefix must change with it.
    int preModeWidth = this.f_96547_.m_92895_(preMode);
    modeX1 = legendX1 + preModeWidth;
    // mode button spans remainder of legend text
    modeX2 = legendX2;
    modeY1 = legendY1;
    modeY2 = legendY2;

        // Tooltip
        if (mouseX >= gx0 && mouseX < gx0 + gridWidth && 
            mouseY >= gy0 && mouseY < gy0 + gridHeight && cellSize > 0) {
            // Uses the same integer cell mapping as the click handler, so the region named here is
            // the one a left click would select.
            int c = (mouseX - gx0) / cellSize;
            int r = (mouseY - gy0) / cellSize;
            if (r >= 0 && r < lodGridSize && c >= 0 && c < lodGridSize) {
                String line1 = "";
                String line2 = "";
                
                if (lodLevel > 1) {
                    // Merged tooltip
                    int startRow = r * lodLevel;
                    int startCol = c * lodLevel;
                    int centerRow = startRow + lodLevel / 2;
                    int centerCol = startCol + lodLevel / 2;
                    
                    // Clamp to grid bounds
                    centerRow = Math.min(centerRow, hm.size - 1);
                    centerCol = Math.min(centerCol, hm.size - 1);
                    
                    int rx = hm.originRx + centerCol;
                    int rz = hm.originRz + centerRow;
                    line1 = String.format("Merged Region Center=(%d,%d) [%d regions]", 
                                         rx, rz, lodRegionCount[r][c]);
                    switch (colorMode) {
                        case AI_MS -> line2 = String.format("avgAI=%.2f ms, maxMul=%d", lodAvgMs[r][c], lodMultiplier[r][c]);
                        case MEM_MB -> line2 = String.format("avgMem=%.1f MB, maxMul=%d", lodAvgMem[r][c], lodMultiplier[r][c]);
                        case PLAYERS -> line2 = String.format("players=%d, maxMul=%d", lodPlayerCount[r][c], lodMultiplier[r][c]);
                        case PRIORITY -> line2 = String.format("priority=%s, maxMul=%d", lodPriority[r][c], lodMultiplier[r][c]);
                    }
                } else {
                    // Single region tooltip
                    int rx = hm.originRx + c;
                    int rz = hm.originRz + r;
                    line1 = String.format("Region=(%d,%d)", rx, rz);
                    switch (colorMode) {
                        case AI_MS -> line2 = String.format("avgAI=%.2f ms, mul=%d", lodAvgMs[r][c], lodMultiplier[r][c]);
                        case MEM_MB -> line2 = String.format("avgMem=%.1f MB, mul=%d", lodAvgMem[r][c], lodMultiplier[r][c]);
                        case PLAYERS -> line2 = String.format("players=%d, mul=%d", lodPlayerCount[r][c], lodMultiplier[r][c]);
                        case PRIORITY -> line2 = String.format("priority=%s, mul=%d", lodPriority[r][c], lodMultiplier[r][c]);
                    }
                }
                
                // Places the box 12 pixels right and 8 down from the cursor, with 4 pixels of
                // margin around two lines set 2 pixels apart. Its width follows the wider line.
                int tipX = mouseX + 12;
                int tipY = mouseY + 8;
                int w1 = this.f_96547_.m_92895_(line1);
                int w2 = this.f_96547_.m_92895_(line2);
                int tw = Math.max(w1, w2);
                gg.m_280509_(tipX - 4, tipY - 4, tipX + tw + 4, tipY + this.f_96547_.f_92710_ * 2 + 4, 0xB0000000);
                gg.m_280488_(this.f_96547_, line1, tipX, tipY, 0xFFFFFF);
                gg.m_280488_(this.f_96547_, line2, tipX, tipY + this.f_96547_.f_92710_ + 2, 0xFFFFFF);
            }
        }

        // Draw detail panel
        renderDetailPanel(gg);
        
        // The detail panel is drawn after the tooltip, so it covers any tooltip that overlaps it;
        // the base class draws last.
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    /**
     * Maps a LOD cell to ARGB from the array chosen by colorMode. Milliseconds over 20, memory
     * over 256 MB and players over 10 each become a 0..1 gradient input, so 20 ms, 256 MB or 10
     * players reach full red. Every mode except PRIORITY is tinted by the block's multiplier.
     */
    private int colorForCell(int lr, int lc) {
        return switch (colorMode) {
            case AI_MS -> {
                // Not clamped here; colorFromGradient clamps it, so anything above 20 ms looks the
                // same.
                double t = lodAvgMs[lr][lc] / 20.0;
                yield colorFromGradient(t, lodMultiplier[lr][lc]);
            }
            case MEM_MB -> {
                // map memory: 0 -> green, 256MB -> red
                double t = Math.min(1.0, lodAvgMem[lr][lc] / 256.0);
                yield colorFromGradient(t, lodMultiplier[lr][lc]);
            }
            case PLAYERS -> {
                double t = Math.min(1.0, lodPlayerCount[lr][lc] / 10.0);
                yield colorFromGradient(t, lodMultiplier[lr][lc]);
            }
            case PRIORITY -> {
                // discrete colors for priorities
                yield colorForPriority(lodPriority[lr][lc]);
            }
        };
    }

    /**
     * Red rises linearly with t; green stays full up to t=0.3 and then falls to 0 at t=1, with
     * blue fixed at 32 and alpha at 0xC0. A multiplier of 2 or 3 adds 40 red, and 4 and up forces
     * full red and halves green. For t=0.5 and mul 2: r=round(127.5)=128,
     * g=round(255*(1-0.2/0.7))=182, then r=168.
     */
    private int colorFromGradient(double tRaw, int mul) {
        double t = Math.min(1.0, Math.max(0.0, tRaw));
        int r = (int) Math.round(255 * t);
        // Below t=0.3 the inner term is negative, and Math.max(0, ...) holds green at 255.
        int g = (int) Math.round(255 * (1.0 - Math.max(0, (t - 0.3) / 0.7)));
        int b = 32;
        if (mul >= 4) {
            r = 255;
            g = (int)(g * 0.5);
        } else if (mul >= 2) {
            r = Math.min(255, r + 40);
        }
        int a = 0xC0;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Gives each listed priority a fixed colour at alpha 0xC0. Any value not listed falls to
     * default, which leaves red, green and blue at 0.
     */
    private int colorForPriority(RegionalTpsService.RegionStats.RegionPriority pr) {
        int a = 0xC0;
        int r = 0, g = 0, b = 0;
        switch (pr) {
            case SPAWN:
                r = 60; g = 180; b = 255; // light blue
                break;
            case PLAYER_BASE:
                r = 80; g = 220; b = 120; // green
                break;
            case NORMAL:
                r = 200; g = 200; b = 80; // yellow
                break;
            case WILDERNESS:
                r = 200; g = 120; b = 60; // orange
                break;
            case INACTIVE:
                r = 150; g = 100; b = 150; // purple-ish
                break;
            default:
                break;
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Handles a button release: the close glyph first, then the end of a panel move or resize,
     * then a right-button pan. Each branch consumes the event.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Check for close button click
        if (button == 0 && detailPanel.visible && detailPanel.isMouseInTitleBar(mouseX, mouseY)) {
            // This geometry must match the close glyph drawn in renderDetailPanel, and the hit
            // test only runs for releases inside the title bar. It comes before the drag/resize
            // release below, because the press on the glyph itself starts a drag or resize.
            String closeText = "\u00d7";
            int closeWidth = this.f_96547_.m_92895_(closeText);
            int closeX = detailPanel.x + detailPanel.width - closeWidth - 8;
            int closeY = detailPanel.y + 6;
            
            if (mouseX >= closeX && mouseX <= closeX + closeWidth &&
                mouseY >= closeY && mouseY <= closeY + this.f_96547_.f_92710_) {
                // Closing also forgets the selection, so a later onRegionDetail reply fails its
                // coordinate check.
                detailPanel.stopDrag();
                currentResizeHandle = ResizeHandle.NONE;
                detailPanel.visible = false;
                selectedRx = Integer.MIN_VALUE;
                selectedRz = Integer.MIN_VALUE;
                detail = null;
                mergedDetail = null;
                return true;
            }
        }

        // Handle detail panel drag/resize release
        if (detailPanel.dragging || detailPanel.resizing) {
            // Any other release ends the panel drag or resize before the grid is tested.
            detailPanel.stopDrag();
            currentResizeHandle = ResizeHandle.NONE;
            return true;
        }
        
        // Handle grid panning release (only for right-click)
        if (dragging && button == 1) {
            // A pan request is sent on every right release whose press began on the grid, even
            // when the rounded move is zero cells.
            dragging = false;

            // Compute delta in cells (use LOD-agnostic cell size for consistent panning)
            int gridSize = hm.size;
            int availW = this.f_96543_ - padding * 2;
            int availH = this.f_96544_ - padding * 3 - 40;
            // Uses hm.size rather than lodGridSize, so one step is one region. With 368x212 of
            // space and size 64, that is max(2,min(5,3))=3 pixels.
            int cellSize = Math.max(2, Math.min(availW / gridSize,
                                               availH / gridSize));
            if (cellSize <= 0) return true;

            double dxCells = (mouseX - dragStartX) / cellSize;
            double dyCells = (mouseY - dragStartY) / cellSize;
            // The move rounds to the nearest region. A 37-pixel drag right with 3-pixel regions is
            // 12.3, so 12, and the rx origin drops by 12.
            int moveCellsX = (int) Math.round(dxCells);
            int moveCellsY = (int) Math.round(dyCells);

            // Dragging right (mouseX increasing) should move the view to the left (origin decreases)
            int newOriginRx = dragStartOriginRx - moveCellsX;
            int newOriginRz = dragStartOriginRz - moveCellsY;

            // Request new heatmap at new origin
            WmbNetwork.requestHeatmap(hm.dim, newOriginRx, newOriginRz, hm.size);
            // hm is left unchanged, so the grid keeps its old origin until setHeatmap replaces it.
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Zooms by requesting a heatmap two regions smaller per upward scroll step and two larger per
     * downward step, keeping the center region fixed. For size 21 at origin 0, zooming in gives
     * center 10, new size 19 and new origin 10-9=1. At a bound nothing is sent and the event goes
     * to the base class.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Zoom by changing the number of regions shown. Scroll up (positive) -> zoom in (fewer regions)
        int cur = hm.size;
        // step of two regions per scroll
        int newSize = cur + (delta > 0 ? -2 : 2);
        // The upper bound is applied last, so it wins if originalHeatmapSize is below 5. A delta
        // of exactly 0 counts as zooming out, because only a positive delta picks the smaller
        // size.
        newSize = Math.min(originalHeatmapSize, Math.max(5, newSize));
        if (newSize != cur) {
            // keep center stable while changing size
            int centerRx = hm.originRx + cur / 2;
            int centerRz = hm.originRz + cur / 2;
            int newOriginRx = centerRx - newSize / 2;
            int newOriginRz = centerRz - newSize / 2;
            // request new heatmap view
            WmbNetwork.requestHeatmap(hm.dim, newOriginRx, newOriginRz, newSize);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
