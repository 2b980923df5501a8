/*
 * Models and draws one level's city grid for a board-style property game, where every cell is a
 * single packed int holding tile type, land value, owner, building stage and a blink timer.
 * startLevel or loadState picks a level grid, seeds or restores cell state, starts the players and
 * computes the visible tile range. currentMap aliases the levelMaps entry, so edits persist there.
 * centerCamera later moves the view and recomputes that range. Drawing must run paintTiles before
 * paintMap, because paintMap clears the shared dirty flag that both check. Path-walking,
 * ownership, income and price methods all read and write the same cells, and several share
 * scratchIndices as a working buffer.
 */
package Rich;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each map cell is one int: bits 0 to 7 hold the tile type (a row of tileTable), bits 8 to 11 land
 * value units, bits 12 to 15 the owner (0 for none, otherwise a 1-based index into colorPalette),
 * bits 16 to 19 the building stage and bits 20 to 23 a blink timer; every accessor and setter
 * below relies on this layout.
 */
public class CityMap {
    /**
     * The mode values run from -1 to 3, and lastMode repeats upgradeMode's value as the top of
     * that range.
     */
    public static final int noneMode = -1;
    public static final int idleMode = 0;
    public static final int buildMode = 1;
    public static final int sellMode = 2;
    public static final int upgradeMode = 3;
    public static final int lastMode = 3;

    /**
     * One image per square of the bk.png strip, filled by the constructor and indexed by column 0
     * of tileTable.
     */
    private Image[] tileImages;

    /**
     * Repaint flag: paintTiles and paintMap draw only while it is set and paintMap clears it, so
     * any change that must show on screen sets it again.
     */
    private boolean dirty = true;

    /**
     * When set, paintMap draws owner bars above buildings and paintMinimap draws at all;
     * toggleLabels flips it.
     */
    private boolean showLabels = false;

    private static final int stateEmpty = 0;
    private static final int stateRoad = 1;
    private static final int stateBuilt = 2;
    private static final int stateLocked = 3;
    private static final int stateRuin = 4;

    /**
     * Minimap pixels per cell; the constructor replaces this with screenWidth / 50, e.g. 3 on a
     * 176-pixel-wide screen.
     */
    private int tileScale = 2;

    // Tile lookup: image index, rotation, minimap color, direction flags, building type
    private int[][] tileTable = {
            {0, 0, 0x939333},
            {1, 0, 0xbebe87},
            {1, 90, 0xbebe87},
            {1, 180, 0xbebe87},
            {1, 270, 0xbebe87},
            {2, 0, 0xbebe87},
            {2, 90, 0xbebe87},
            {2, 180, 0xbebe87},
            {2, 270, 0xbebe87},
            {3, 0, 0x7da4b7},
            {4, 0, 0xe6c96e},
            {5, 0, 0xbfb65d},
            {5, 90, 0xbfb65d},
            {5, 180, 0xbfb65d},
            {5, 270, 0xbfb65d},
            {6, 0, 0xbfb65d},
            {6, 90, 0xbfb65d},
            {6, 180, 0xbfb65d},
            {6, 270, 0xbfb65d},
            {11, 0, 0xd2c56e},
            {11, 90, 0xd2c56e},
            {11, 180, 0xd2c56e},
            {11, 270, 0xd2c56e},
            {12, 0, 0xb0b994},
            {12, 90, 0xb0b994},
            {12, 180, 0xb0b994},
            {12, 270, 0xb0b994},
            {13, 0, 0xa5a53f, 0xf},
            {14, 0, 0x0f5a00},
            {7, 0, 0xa5a5a5, 0x5},
            {7, 90, 0xa5a5a5, 0xa},
            {8, 0, 0xa5a5a5, 0x6},
            {8, 90, 0xa5a5a5, 0x3},
            {8, 180, 0xa5a5a5, 0x9},
            {8, 270, 0xa5a5a5, 0xc},
            {9, 0, 0xa5a5a5, 0xd},
            {9, 90, 0xa5a5a5, 0xe},
            {9, 180, 0xa5a5a5, 0x7},
            {9, 270, 0xa5a5a5, 0xb},
            {10, 0, 0xa5a5a5, 0xf},
            // Special buildings
            {15, 0, 0x7f70000, 0xf, 0x1},
            {16, 0, 0x5b77bb, 0xf, 0x2},
            {17, 0, 0x9d1f00, 0xf, 0x3},
            // Road
            {18, 0, 0x6f9985, 0x80},
            {19, 0, 0x3c6c3c},
    };

    // Story text per level
    private String[] storyTexts = {
            "[D]\u7cca\u91cc\u7cca\u6d82\uff0c[F]\u6b6a\u6b6a[D]\u5927\u5b66\u6bd5\u4e1a\u4e86\uff0c\u53ef\u90c1\u95f7\u7684\u662f\uff0c\u624d\u9ad8\u516b\u6597\u7684[F]\u6b6a\u6b6a[D]\u5c45\u7136\u6ca1\u6709\u627e\u5230\u6ee1\u610f\u7684\u5de5\u4f5c\u3002\n\u5931\u610f\u4e4b\u4e0b\uff0c[F]\u6b6a\u6b6a[D]\u56de\u5230\u4e86\u5bb6\u4e61\u7684\u5c0f\u53bf\u57ce[G]\u8299\u84c9\u9547[D]\uff0c\u4e00\u5929\u3002\u3002\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u8001\u7238\uff0c\u6682\u501f\u4e00\u767e\u4e07\u5757\u94b1\u7528\u4e00\u4e0b\u3002\n[F]\u8001\u7238[A]\uff1a\u5a03\uff0c\u8981\u90a3\u6837\u591a\u94b1\uff0c\u603b\u6709\u4e2a\u7528\u9014\u5427\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u6211\u8981\u5728\u8fd9\u91cc\u5e72\u51fa\u4e00\u756a\u5927\u4e8b\u4e1a\uff0c\u6211\u8981\u8ba9\u5927\u5bb6\u90fd\u77e5\u9053[F]\u6b6a\u6b6a[A]\u7684\u5927\u540d\uff01\n[F]\u8001\u7238[A]\uff1a\u3002\u3002\u3002\u5a03\u5fc3\u6c14\u9ad8\u554a\uff0c\u4e0d\u8fc7\u672c\u57ce\u6709\u4e2a\u901a\u5929\u7684[F]\u76ae\u76ae\u732a[A]\uff0c\u5a03\u6015\u8981\u5403\u4e8f\u5462\uff0c\u4e0d\u5982\u8001\u5b9e\u627e\u4e2a\u5de5\u4f5c\u5427\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u7f57\u55e6\uff01\u5230\u5e95\u7ed9\u4e0d\u7ed9\u554a\uff0c\u4e0d\u7ed9\u6211\u8d70\u5566\u3002\u3002\u3002\n[D](\u8001\u7238\u65e0\u5948\u4e4b\u4e0b\uff0c\u7ed9\u4e86\u6b6a\u6b6a50000\u5143)[A]\n[F]\u6b6a\u6b6a[A]\uff1a(\u5600\u5495)\u5c0f\u6c14\u9b3c\uff0c\u5c06\u6765\u6323\u5927\u94b1\u4e86\u4e5f\u53ea\u7ed9\u4f60\u4e00\u70b9\u3002",
            "[F]\u6b6a\u6b6a[D]\u5728\u5bb6\u4e61\u7684\u5c0f\u9547\u53d6\u5f97\u6210\u529f\u4ee5\u540e\uff0c\u51b3\u5b9a\u5230\u5357\u65b9\u7684[G]\u6df1\u5733[D]\u7ee7\u7eed\u53d1\u5c55\u3002\u60f3\u5230\u6210\u6346\u7684\u949e\u7968\uff0c[F]\u6b6a\u6b6a[D]\u5165\u4e86\u8ff7\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u5e72\u561b\u5462\uff0c\u522b\u6321\u9053\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u54c7\uff0c\u6211\u7ec8\u4e8e\u627e\u5230\u4e86\u81ea\u5df1\u7684\u7406\u60f3\u3002\u3002\u3002\uff0c\u5351\u9119\u65e0\u803b\u7684\u6211\u4e00\u5b9a\u4f1a\u6210\u529f\u7684\u3002\u3002\n[F]\u8def\u4eba[A]\uff1a\u795e\u7ecf\u75c5\u3002",
            "[D]\u4e0d\u662f\u51a4\u5bb6\u4e0d\u805a\u5934\uff0c\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6\u53c8\u4e0d\u7ea6\u800c\u540c\u6765\u5230[G]\u4e0a\u6d77[D]\uff0c\u4e8e\u662f\u3002\u3002\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u82f1\u9b42\u4e0d\u6563\uff0c\u7c89\u58a8\u767b\u573a\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u4e0a\u6d77\u53c8\u4e0d\u662f\u4f60\u7684\uff01\n[F]\u76ae\u76ae[A]\uff1a\u5927\u5bb6\u4e0d\u8981\u5435\uff0c\u751f\u6c14\u4f1a\u72af\u55d4\u6212\u7684\u3002\u3002\u3002",
            "[D]\u6b22\u8fce\u5927\u5bb6\u6765\u5230\u6b22\u4e50\u5ca9\u6d46\u57ce\uff01\u6b22\u4e50\u5ca9\u6d46\u57ce\uff0c\u6b22\u4e50\u591a\u591a\uff0c\u8d22\u5bcc\u591a\u591a\uff0c\u4e07\u4e8b\u5982\u610f\u3002",
    };

    /**
     * Package-visible and static, so it is read without an instance; its four entries line up with
     * the four levels in levelMaps and startFunds.
     */
    static String[] cityNames = {
            "\u8299\u84c9\u9547",
            "\u6df1\u5733",
            "\u4e0a\u6d77",
            "\u6b22\u4e50\u5ca9\u6d46\u57ce"
    };

    /**
     * One entry per level, chosen by level id: loadState shows it alone, while startLevel appends
     * it after the story text with a blank line between.
     */
    private String[] missionTexts = {
            "[G]\u5730\u70b9\uff1a\u8299\u84c9\u9547\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae[G]\n\u542f\u52a8\u8d44\u91d1\uff1a50000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u76ae\u76ae\u732a",
            "[G]\u5730\u70b9\uff1a\u6df1\u5733\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a70000\u5143\n\u4efb\u52a1\uff1a\u83b7\u5f97\u7cd6\u7cd6\u7684\u82b3\u5fc3",
            "[G]\u5730\u70b9\uff1a\u4e0a\u6d77\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a90000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u6240\u6709\u5bf9\u624b",
            "[G]\u5730\u70b9\uff1a\u6b22\u4e50\u5ca9\u6d46\u57ce\n\u4eba\u7269\uff1a[F]\u6b6a\u6b6a\uff0c\u76ae\u76ae\uff0c\u7cd6\u7cd6[G]\n\u542f\u52a8\u8d44\u91d1\uff1a200000\u5143\n\u4efb\u52a1\uff1a\u6253\u8d25\u6240\u6709\u5bf9\u624b"
    };

    // Players taking part in each level
    private int[][] levelPlayers = {
            {0, 1},
            {0, 1, 2},
            {0, 1, 2},
            {0, 1, 2}
    };

    // Fill, light edge and dark edge color per player
    private int[][] colorPalette = {
            {0xf06c13, 0xffac40, 0x8f3000},
            {0xab5fab, 0xf0b0f0, 0x602060},
            {0x60a0a0, 0xb7f2f2, 0x336767},
    };

    // Base land value per level
    private int[] baseLandValues = {3, 5, 6, 8};

    // Dialogue text per player
    private String[][] dialogTexts = {
            {
                    "[F]\u6b6a\u6b6a[A]\uff1a\u767d\u732b\u548c\u9ed1\u732b\uff0c\u80fd\u6323\u94b1\u662f\u6b6a\u6b6a\u732b\u3002\u3002\u3002",
                    "[F]\u6b6a\u6b6a[A]\u8d44\u91d1\u4e0d\u8db3",
                    "[F]\u6b6a\u6b6a[A]\uff1a\u80fd\u6309\u97e9\u5143\u4ed8\u5417\uff1f\n[F]<M>[A]\uff1a\u6b7b\u4e0d\u6539\u6027\u7684\u5c0f\u6c14\u9b3c\u3002",
                    "[F]\u6b6a\u6b6a[A]\uff1a\u6211\u9760\uff0c\u8981\u7a77\u6b7b\u5566\n[F]<M>[A]\uff1a\u8981\u6b7b\u5566\uff0c\u90a3\u8c61\u73b0\u91d1\u5566\uff0c\u571f\u5730\u623f\u5c4b\u8fd9\u4e9b\u6ca1\u6709\u7684\u4e1c\u897f\u5c31\u9001\u7ed9\u6211\u5427\u3002",
                    "[F]\u6b6a\u6b6a[A]\uff1a\u9760\uff0c\u8d54\u5149\u4e86\uff0c\u4e0d\u77e5\u9053\u8001\u7238\u8fd8\u6709\u6ca1\u6709\u5b58\u6b3e\uff0c\u6211\u8981\u4e1c\u5c71\u518d\u8d77\u3002\n[C]\u6b6a\u6b6a\u5931\u8d25\u4e86",
                    "[F]\u6b6a\u6b6a[A]\uff1a\u54c7\uff0c\u53d1\u8d22\u4e86\u3002\u5a36\u4e2a\u8001\u5a46\u5148\u3002\u3002\u3002",
            },
            {
                    "[F]\u76ae\u76ae[A]\uff1aOnly \u6211\uff0c\u624d\u662f\u771f\u7684\u5927\u6b3e\u3002\u3002\u3002",
                    "[F]\u76ae\u76ae[A]\u8d44\u91d1\u4e0d\u8db3",
                    "[F]\u76ae\u76ae[A]\uff1a\u5c0f\u94b1\uff0c\u5c0f\u94b1\n[F]<M>[A]\uff1a\u4e0d\u5982\u518d\u7ed9\u591a\u70b9\uff1f",
                    "[F]\u76ae\u76ae[A]\uff1a\u6253\u52ab\u5417\uff1f\u771f\u4e0d\u50cf\u8bdd\n[F]<M>[A]\uff1a\u6253\u52ab\uff1f\u54ea\u91cc\uff1f\u6211\u4e5f\u53c2\u52a0\u3002",
                    "[F]\u76ae\u76ae[A]\uff1a\u4e00\u5206\u94b1\u4e5f\u6ca1\u6709\u4e86\uff0c\u8c01\u5077\u4e86\u6211\u7684\u94b1\uff1f",
                    "[F]\u76ae\u76ae[A]\uff1a\u5404\u4f4d\u5144\u5f1f\u59d0\u59b9\uff0c\u6709\u56f0\u96be\u627e\u6211\uff0c\u6ca1\u95ee\u9898",
            },
            {
                    "[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u4e8b\u901b\u5546\u5e97\uff0c\u6323\u94b1\u4e70\u8863\u670d\u3002\u3002\u3002",
                    "[F]\u7cd6\u7cd6[A]\u8d44\u91d1\u4e0d\u8db3",
                    "[F]\u7cd6\u7cd6[A]\uff1a\u771f\u5c0f\u6c14\uff0c\u5c0f\u94b1\u4e5f\u6536\n[F]<M>[A]\uff1a\u563f\u563f\uff0c\u79ef\u5c11\u6210\u591a\uff0c\u805a\u6c99\u6210\u5854\u3002",
                    "[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u94b1\u4e70\u8863\u670d\u5566\u3002\n[F]<M>[A]\uff1a\u6ca1\u94b1\u4e70\u8863\u670d\uff0c\u96be\u9053\u8981\u3002\u3002\u3002\n[F]\u7cd6\u7cd6[A]\uff1a#@%**&^\u3002\u3002\u3002",
                    "[F]\u7cd6\u7cd6[A]\uff1a\u5509\uff0c\u751f\u610f\u96be\u505a\uff0c\u8fd8\u662f\u5ac1\u4e2a\u5bcc\u7fc1\u6bd4\u8f83\u597d\u3002",
                    "[F]\u7cd6\u7cd6[A]\uff1a\u54e6\uff0c\u6211\u8981\u75af\u72c2\u8d2d\u7269\u3002",
            },
    };
    // News text shown in typewriter
    private String newsText = "政府降低银行贷款利率，公布一系列经济优惠政策，物价普遍上涨。";

    // Extra dialogue lines per level and player
    private String[][][] dialogLines = {
            {null, null, null},
            {
                    null,
                    null,
                    {
                            "[F]\u7cd6\u7cd6[A]\uff1a\u6709\u4e8b\u5417\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u4e0b\u5348\u6709\u7a7a\u5417\uff1f\u6211\u60f3\u8bf7\u4f60\u559d\u8336\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u6ca1\u5174\u8da3\u3002",
                            "[F]\u7cd6\u7cd6[A]\uff1a\u6321\u7740\u6211\u5e72\u5417\uff1f\n[F]\u6b6a\u6b6a[A]\uff1a\u5468\u672b\u65b0\u4e0a\u6620\u7f8e\u56fd\u5927\u7247\u300a\u6b6a\u6b6a\u6b63\u4f20\u300b\uff0c\u53bb\u770b\u770b\u5417\uff1f\n[F]\u7cd6\u7cd6[A]\uff1a\u54c7\uff0c\u597d\u554a\u3002",
                            "[F]\u6b6a\u6b6a[A]\uff1a\u5317\u8857\u65b0\u5f00\u4e00\u5bb6\u9910\u9986\uff0c\u542c\u8bf4\u5473\u9053\uff0c\u60c5\u8c03\u90fd\u5f88\u597d\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u6211\u8ddf\u4f60\u5f88\u719f\u5417\uff1f\u83ab\u540d\u5176\u5999\u3002",
                            "[F]\u7cd6\u7cd6[A]\uff1a\u5728\u8fd9\u5e72\u5417\u5462\u3002\n[F]\u6b6a\u6b6a[A]\uff1a\u7b49\u4f60\u5462\u3002\u3002\u3002\u54e6\uff0c\u8fd9\u662f\u9001\u7ed9\u4f60\u7684\u82b1\uff0c\u795d\u4f60\u751f\u65e5\u5feb\u4e50\u3002\n[F]\u7cd6\u7cd6[A]\uff1a\u3002\u3002\u3002\u8c22\u8c22\uff0c(\u4eca\u5929\u6211\u751f\u65e5\u5417\uff1f)",
                    }
            },
            {null, null, null},
            {null, null, null},
    };
    // Per level and player: the rival whose meeting starts a dialogue
    private int[][] dialogPartners = {
            {0, 0, 0},
            {0, 0, 1},
            {0, 0, 0},
            {0, 0, 0},
    };
    // Starting funds per level and player
    private int[][] startFunds = {
            {50000, 90000, 90000},
            {70000, 100000, 120000},
            {90000, 160000, 150000},
            {200000, 500000, 500000}
    };

    // Tile maps, one per level
    private int[][][] levelMaps = {
            {
                    {44, 44, 28, 28, 0, 28, 28, 28, 28, 43, 28, 44},
                    {43, 40, 29, 29, 29, 29, 29, 29, 29, 29, 42, 44},
                    {43, 30, 0, 28, 28, 0, 0, 0, 28, 0, 30, 28},
                    {28, 30, 0, 28, 44, 44, 43, 43, 28, 0, 30, 43},
                    {0, 30, 28, 43, 43, 0, 0, 28, 28, 43, 30, 0},
                    {28, 42, 29, 29, 29, 29, 29, 29, 29, 29, 41, 28},
                    {28, 30, 0, 0, 0, 28, 28, 28, 0, 0, 30, 43},
                    {44, 30, 0, 44, 43, 44, 43, 43, 43, 28, 30, 0},
                    {28, 30, 43, 28, 28, 0, 0, 28, 28, 0, 30, 11},
                    {28, 41, 29, 29, 29, 29, 29, 29, 29, 29, 40, 22},
                    {28, 43, 0, 0, 28, 43, 28, 0, 0, 11, 22, 1},
                    {44, 28, 28, 44, 44, 28, 28, 28, 28, 16, 1, 26}
            },
            {
                    {44, 44, 28, 28, 28, 28, 16, 1, 26, 9, 9, 24, 7, 7, 23, 27, 9, 24, 3, 18, 44, 28, 43, 0, 0, 28, 43, 44},
                    {44, 28, 44, 43, 28, 43, 16, 6, 9, 27, 24, 3, 20, 19, 2, 7, 23, 25, 4, 21, 14, 32, 29, 29, 29, 29, 42, 28},
                    {44, 43, 42, 29, 29, 29, 31, 2, 7, 7, 3, 40, 29, 29, 29, 29, 42, 23, 25, 4, 18, 30, 0, 43, 43, 0, 30, 28},
                    {28, 43, 30, 0, 0, 0, 30, 17, 19, 20, 17, 30, 0, 0, 44, 0, 30, 6, 9, 8, 21, 30, 0, 28, 28, 43, 30, 0},
                    {28, 0, 30, 43, 28, 0, 30, 28, 12, 13, 0, 30, 28, 28, 43, 0, 30, 6, 9, 25, 4, 30, 0, 28, 0, 0, 30, 28},
                    {28, 0, 30, 44, 44, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 0, 30, 2, 23, 24, 3, 38, 29, 29, 29, 29, 40, 28},
                    {28, 0, 30, 28, 43, 44, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 29, 29, 40, 43, 28, 28, 28, 30, 0},
                    {44, 28, 42, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 29, 29, 41, 43, 44, 28, 28, 30, 0},
                    {28, 28, 30, 0, 0, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 0, 30, 6, 8, 21, 14, 30, 28, 43, 28, 43, 30, 0},
                    {28, 0, 30, 43, 28, 0, 30, 11, 15, 15, 14, 30, 0, 43, 28, 0, 30, 6, 25, 4, 18, 42, 29, 29, 29, 29, 41, 44},
                    {28, 0, 30, 28, 28, 0, 30, 22, 1, 4, 21, 30, 0, 43, 28, 28, 30, 2, 23, 8, 18, 30, 0, 0, 0, 0, 30, 28},
                    {28, 43, 42, 29, 29, 29, 34, 1, 26, 25, 4, 30, 0, 44, 43, 0, 30, 10, 6, 8, 18, 30, 0, 28, 28, 28, 30, 0},
                    {28, 43, 44, 0, 0, 12, 19, 2, 23, 27, 8, 30, 0, 44, 0, 0, 30, 1, 26, 8, 21, 30, 28, 43, 43, 43, 30, 0},
                    {44, 28, 28, 28, 43, 43, 12, 19, 2, 7, 3, 42, 29, 29, 29, 29, 41, 26, 24, 3, 20, 33, 29, 29, 29, 29, 42, 28},
                    {44, 44, 28, 28, 28, 28, 28, 12, 17, 17, 17, 13, 11, 22, 1, 26, 9, 24, 3, 20, 13, 28, 0, 0, 0, 0, 28, 44}
            },
            {
                    {44, 28, 28, 28, 28, 28, 44, 44, 28, 43, 28, 28, 28, 28, 28, 44, 16, 6, 9, 9, 9, 9, 9, 9},
                    {28, 28, 43, 0, 0, 43, 43, 43, 28, 0, 0, 43, 43, 28, 28, 28, 16, 6, 27, 24, 7, 7, 23, 9},
                    {28, 43, 40, 29, 29, 29, 41, 40, 29, 29, 29, 29, 42, 28, 28, 11, 22, 6, 24, 3, 20, 19, 2, 7},
                    {28, 0, 30, 44, 28, 0, 30, 30, 0, 28, 44, 0, 30, 43, 11, 22, 1, 26, 8, 41, 29, 29, 29, 42},
                    {43, 0, 30, 43, 28, 0, 30, 30, 0, 43, 43, 0, 30, 28, 16, 10, 6, 9, 8, 30, 0, 0, 0, 30},
                    {28, 0, 30, 43, 28, 44, 30, 30, 43, 28, 44, 43, 30, 43, 22, 1, 26, 24, 3, 30, 28, 43, 28, 30},
                    {44, 43, 30, 0, 0, 0, 30, 33, 29, 29, 29, 29, 40, 43, 19, 6, 24, 3, 20, 40, 29, 29, 29, 36},
                    {44, 43, 42, 29, 29, 29, 41, 28, 0, 0, 0, 0, 30, 28, 16, 6, 8, 20, 13, 30, 0, 0, 0, 30},
                    {28, 0, 30, 28, 43, 43, 40, 29, 29, 29, 29, 29, 42, 29, 29, 29, 29, 29, 29, 42, 28, 44, 28, 30},
                    {28, 0, 30, 28, 44, 44, 30, 28, 28, 44, 28, 43, 30, 15, 22, 6, 8, 18, 28, 30, 28, 43, 28, 30},
                    {28, 0, 30, 43, 28, 28, 30, 0, 11, 15, 15, 15, 30, 1, 5, 26, 8, 21, 14, 41, 29, 29, 29, 40},
                    {43, 28, 40, 29, 29, 29, 34, 11, 22, 10, 1, 4, 30, 26, 24, 23, 25, 4, 21, 30, 0, 0, 0, 30},
                    {44, 28, 30, 0, 0, 0, 11, 22, 1, 5, 26, 25, 30, 24, 3, 2, 23, 25, 4, 30, 28, 28, 0, 30},
                    {28, 0, 30, 11, 15, 15, 22, 1, 26, 9, 27, 24, 30, 3, 20, 19, 6, 9, 8, 30, 43, 28, 28, 30},
                    {43, 11, 30, 22, 1, 5, 5, 26, 27, 9, 24, 3, 30, 17, 13, 16, 6, 9, 25, 42, 29, 29, 29, 36},
                    {11, 22, 30, 5, 26, 24, 7, 7, 23, 24, 3, 20, 30, 0, 44, 16, 6, 9, 9, 30, 0, 0, 0, 30},
                    {22, 1, 30, 9, 24, 3, 20, 19, 2, 3, 32, 29, 42, 43, 28, 16, 2, 23, 9, 30, 0, 44, 0, 30},
                    {1, 26, 30, 24, 3, 20, 13, 43, 40, 29, 34, 28, 30, 0, 28, 16, 1, 26, 24, 30, 28, 43, 28, 30},
                    {26, 9, 30, 8, 41, 29, 29, 29, 41, 43, 28, 28, 38, 29, 29, 29, 29, 29, 29, 40, 29, 29, 29, 41},
                    {27, 24, 40, 29, 34, 28, 0, 0, 30, 43, 44, 0, 30, 28, 16, 10, 6, 8, 10, 30, 0, 0, 0, 30},
                    {24, 3, 30, 0, 43, 44, 28, 43, 30, 0, 28, 0, 30, 28, 16, 1, 26, 25, 4, 33, 29, 29, 29, 34},
                    {3, 20, 30, 0, 28, 28, 28, 28, 30, 0, 0, 0, 30, 43, 16, 2, 23, 9, 25, 5, 5, 4, 10, 21},
                    {20, 13, 42, 29, 29, 29, 29, 29, 35, 29, 29, 29, 34, 21, 22, 1, 26, 9, 27, 9, 9, 25, 4, 1},
                    {28, 28, 28, 43, 0, 0, 0, 28, 28, 44, 44, 11, 22, 1, 5, 26, 9, 9, 9, 9, 9, 27, 25, 26}
            },
            {
                    {44, 44, 44, 28, 44, 28, 28, 28, 28, 28, 28, 28, 44, 28, 44, 44, 28, 28, 28, 28, 28, 28, 28, 44, 28, 28, 44},
                    {44, 28, 28, 28, 43, 43, 43, 28, 28, 0, 0, 0, 0, 28, 28, 28, 28, 43, 43, 43, 0, 0, 0, 0, 44, 44, 44},
                    {28, 28, 40, 29, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 29, 29, 40, 29, 29, 29, 29, 29, 40, 44, 28},
                    {28, 0, 30, 28, 0, 0, 0, 0, 30, 43, 43, 28, 28, 30, 0, 0, 0, 28, 30, 0, 28, 28, 28, 43, 30, 0, 28},
                    {28, 0, 30, 28, 28, 28, 0, 0, 30, 28, 0, 0, 0, 30, 28, 0, 0, 28, 30, 0, 0, 43, 44, 43, 30, 0, 44},
                    {28, 0, 30, 28, 44, 40, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 40, 43, 28, 30, 0, 44},
                    {28, 0, 30, 28, 0, 30, 28, 28, 30, 0, 28, 28, 28, 30, 0, 28, 28, 0, 30, 28, 43, 30, 0, 28, 30, 0, 28},
                    {28, 0, 30, 28, 0, 30, 28, 43, 30, 0, 0, 0, 0, 30, 28, 0, 0, 0, 30, 43, 28, 30, 0, 28, 30, 0, 28},
                    {28, 28, 40, 29, 29, 42, 29, 29, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 42, 29, 29, 40, 43, 28},
                    {28, 43, 30, 0, 28, 30, 0, 0, 30, 43, 28, 28, 28, 30, 28, 43, 44, 44, 30, 0, 28, 30, 28, 28, 30, 0, 28},
                    {28, 43, 30, 0, 43, 30, 0, 0, 30, 43, 11, 15, 15, 30, 14, 28, 28, 43, 30, 0, 28, 30, 0, 43, 30, 0, 28},
                    {28, 43, 30, 0, 43, 30, 0, 0, 30, 28, 12, 19, 1, 30, 21, 14, 28, 43, 30, 0, 43, 30, 0, 43, 30, 0, 28},
                    {28, 44, 30, 28, 28, 30, 43, 28, 30, 43, 11, 22, 6, 42, 4, 21, 14, 43, 30, 0, 0, 30, 28, 28, 30, 0, 28},
                    {28, 44, 41, 29, 29, 41, 29, 29, 40, 29, 29, 29, 42, 41, 42, 29, 29, 29, 40, 29, 29, 41, 29, 29, 41, 28, 44},
                    {44, 28, 30, 0, 0, 30, 28, 0, 30, 28, 16, 2, 23, 42, 24, 3, 18, 28, 30, 43, 28, 30, 0, 0, 30, 28, 28},
                    {44, 0, 30, 28, 0, 30, 43, 0, 30, 28, 12, 19, 2, 30, 3, 20, 13, 28, 30, 0, 0, 30, 28, 28, 30, 0, 43},
                    {28, 0, 30, 43, 0, 30, 28, 0, 30, 43, 28, 12, 17, 30, 17, 13, 28, 28, 30, 0, 0, 30, 43, 28, 30, 0, 43},
                    {28, 0, 30, 43, 28, 30, 0, 0, 30, 43, 28, 28, 43, 30, 28, 28, 43, 43, 30, 0, 0, 30, 43, 28, 30, 0, 28},
                    {28, 28, 40, 29, 29, 42, 29, 29, 41, 29, 29, 29, 29, 40, 29, 29, 29, 29, 41, 29, 29, 42, 29, 29, 40, 28, 28},
                    {28, 43, 30, 0, 0, 30, 28, 43, 30, 28, 0, 0, 28, 30, 0, 0, 0, 0, 30, 43, 28, 30, 0, 0, 30, 28, 28},
                    {28, 43, 30, 0, 28, 30, 0, 0, 30, 28, 0, 0, 0, 30, 28, 28, 43, 28, 30, 0, 0, 30, 28, 0, 30, 28, 44},
                    {28, 43, 30, 0, 28, 40, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29, 29, 42, 29, 29, 40, 28, 0, 30, 43, 44},
                    {28, 28, 30, 0, 28, 44, 28, 43, 30, 43, 28, 43, 28, 30, 0, 0, 0, 0, 30, 28, 28, 43, 43, 0, 30, 43, 44},
                    {15, 14, 30, 0, 28, 28, 28, 43, 30, 0, 0, 0, 0, 30, 43, 43, 28, 28, 30, 0, 0, 0, 0, 0, 30, 28, 28},
                    {4, 21, 40, 29, 29, 29, 29, 29, 40, 29, 29, 29, 29, 42, 29, 29, 29, 29, 41, 29, 29, 29, 29, 29, 40, 15, 15},
                    {25, 4, 21, 14, 0, 0, 0, 28, 28, 28, 28, 43, 43, 28, 0, 0, 0, 0, 28, 28, 28, 11, 22, 1, 4, 1, 4},
                    {27, 25, 4, 18, 11, 15, 14, 28, 44, 44, 28, 28, 28, 28, 28, 28, 28, 28, 44, 44, 11, 22, 1, 26, 25, 26, 25}
            }
    };

    // Current map reference and cached indices
    private int[][] currentMap = levelMaps[0];
    /**
     * Shared working buffer: pickRandomColumn and pickRandomRow collect candidate indices in it,
     * pickNextStep collects candidate directions, and sumAlongDirection passes it to findNeighbor
     * to receive a lot's x and y in slots 0 and 1. Its contents are valid only until the next such
     * call, and 64 slots exceed both dimensions of every level map.
     */
    private int[] scratchIndices;

    // Camera offset (negative values scroll the viewport)
    private int cameraX = 0;
    /**
     * Pixel offset added to map coordinates when drawing, paired with cameraX; for maps larger
     * than the screen, centerCamera keeps both at or below zero.
     */
    private int cameraY = 0;

    /**
     * Pixel edge of one tile, taken from the height of bk.png; every grid-to-pixel conversion
     * multiplies or divides by it.
     */
    private int tileSize;
    // Price multiplier, doubled on each inflation
    private int priceLevel = 1;
    // Total wealth at the last inflation check
    private int lastWealth = 0;
    // Visible range
    private int firstCol = 0;
    /**
     * Visible range computed by updateBounds: firstCol and firstRow are inclusive, endCol and
     * endRow exclusive, and both paint loops iterate exactly this range.
     */
    private int firstRow = 0;
    private int endCol = 0;
    private int endRow = 0;

    // Direction deltas (right, down, left, up)
    private int[][] directions = {
            {1, 0},
            {0, 1},
            {-1, 0},
            {0, -1}
    };

    /**
     * Single generator behind land values, price drift, random walks and nextRandom, created in
     * the constructor.
     */
    private Random random;

    // Building images, one per stage
    private Image[] overlayImages = {null, null, null};

    public static final int viewMain = 1;
    public static final int viewDetail = 2;
    public static final int viewList = 3;
    // District names
    private String[] districtNames = {
            "搜猫",
            "雅猪",
            "岩浆",
            "门子",
            "毛腿",
            "四星",
            "长河",
            "方歪",
            "浪涛",
            "方城"
    };

    // Price per district: [current, previous, trend in 1/10000]
    private int[][] prices = {
            {5000, 5000, 400},
            {4000, 4000, -200},
            {3000, 3000, 300},
            {3000, 3000, 200},
            {3000, 3000, 200},
            {3000, 3000, -200},
            {3000, 3000, 200},
            {3000, 3000, 200},
            {3000, 3000, -100},
            {3000, 3000, -100}
    };

    // Constructor
    public CityMap() throws Exception {
        // bk.png is a horizontal strip of square tiles whose edge equals the strip height, so
        // tileSize is that height and the tile count is width / height.
        Image source = Image.createImage("/bk.png");
        int size = source.getHeight();
        // Minimap scale: one cell becomes screenWidth / 50 pixels, e.g. 176 / 50 = 3.
        tileScale = GameCanvas.screenWidth / 50;
        tileSize = size;
        // Number of tiles
        int count = source.getWidth() / size;
        // Load numbered images
        for (int i = 0; i < overlayImages.length; i++) {
            // Building images b0.png to b2.png are loaded in order, so overlayImages[stage - 1] is
            // the image for stages 1 to 3.
            overlayImages[i] = Image.createImage("/b" + i + ".png");
        }

        tileImages = new Image[count];
        // Create tiles from bitmap strip
        int x = 0;
        int y = 0;
        random = new Random();
        scratchIndices = new int[64];

        for (int i = 0; i < count; i++) {
            tileImages[i] = Image.createImage(size, size);
            // Drawing the whole strip into a size-by-size mutable image at a growing negative x
            // offset leaves only square i visible: with size 16, i = 2 draws the strip at x = -32,
            // exposing its pixels 32 to 47.
            tileImages[i].getGraphics().drawImage(source, x, y, Graphics.LEFT | Graphics.TOP);
            x -= size;
        }
        // Dropping the strip reference lets its memory be reclaimed once every tile has been
        // copied out.
        source = null;
    }

    // Get the price multiplier
    int getPriceLevel() {
        return priceLevel;
    }

    // Restore game data for the given level
    void loadState(DataInputStream reader, int id, TypewriterText overlay, TycoonPlayer[] players) throws Exception {
        // Must be called with the same level id that was saved, because the number of cell ints
        // read depends on that level's grid size; fields are read in exactly the order saveState
        // writes them.
        dirty = true;
        currentMap = levelMaps[id];
        priceLevel = reader.readInt();
        lastWealth = reader.readInt();
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                // Keep the tile type, take the stored state bits
                currentMap[i][j] &= 0xff;
                // Because currentMap aliases levelMaps[id], this masking also replaces whatever
                // owner, stage, value and timer state an earlier game left in that level's table.
                currentMap[i][j] |= reader.readInt() & ~0xff;
            }
        }
        for (int i = 0; i < prices.length; i++) {
            for (int j = 0; j < prices[i].length; j++) {
                prices[i][j] = reader.readInt();
            }
        }
        cameraX = reader.readInt();
        cameraY = reader.readInt();

        // Only the players listed for this level are started, each with its level funds, its own
        // dialogue set, the level's extra lines (null where there are none) and its dialogue
        // partner.
        for (int i = 0; i < levelPlayers[id].length; i++) {
            int slot = levelPlayers[id][i];
            players[slot].start(startFunds[id][slot], dialogTexts[slot], dialogLines[id][slot], dialogPartners[id][slot]);
        }

        // The visible range must be recomputed after the camera fields are restored, or the paint
        // loops would keep the previous range.
        updateBounds();
        // On resume only the mission summary is shown; the story text is shown only by startLevel.
        overlay.start(missionTexts[id], null, 3);
    }

    // Set needs-repaint flag
    void markDirty() {
        dirty = true;
    }

    // Toggle name display
    void toggleLabels() {
        showLabels = !showLabels;
        dirty = true;
    }

    // Save game data
    void saveState(DataOutputStream writer) throws Exception {
        // Each cell is written whole, tile type included; loadState discards those low 8 bits and
        // keeps the level table's type instead.
        writer.writeInt(priceLevel);
        writer.writeInt(lastWealth);
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                writer.writeInt(currentMap[i][j]);
            }
        }
        for (int i = 0; i < prices.length; i++) {
            for (int j = 0; j < prices[i].length; j++) {
                writer.writeInt(prices[i][j]);
            }
        }
        writer.writeInt(cameraX);
        writer.writeInt(cameraY);
    }

    // Double the price multiplier once total wealth has grown enough
    void checkInflation(int wealth, TypewriterText overlay) {
        // Doubling stops once priceLevel exceeds 16: the sequence 1, 2, 4, 8, 16, 32 allows five
        // doublings, the last from 16 to 32.
        if (priceLevel > 16) return;
        // Fires when wealth reaches 8/5 of the last checkpoint: starting level 0 with lastWealth
        // 140000, the threshold is 224000.
        if (wealth < lastWealth * 8 / 5) return;
        priceLevel *= 2;
        overlay.start(newsText, null, 3);
        // The new wealth becomes the next checkpoint, so each further doubling needs another 60
        // percent growth.
        lastWealth = wealth;
    }

    // Start a level: init map, reset players
    boolean startLevel(int id, TypewriterText overlay, TycoonPlayer[] players) {
        // Check level id
        if (id >= levelMaps.length || id < 0) {
            // A null map makes paintTiles, paintMap, paintMinimap and tickTimers return early.
            currentMap = null;
            return false;
        }
        dirty = true;
        // The price multiplier restarts at 1, and lastWealth is rebuilt below from starting funds.
        priceLevel = 1;
        // Get current map
        currentMap = levelMaps[id];
        // Give each empty lot a random land value
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                // Masking to the low 8 bits clears owner, stage, timer and land value left by an
                // earlier play of this level, since currentMap aliases levelMaps[id].
                currentMap[i][j] = currentMap[i][j] & 0xff;
                if (currentMap[i][j] == 0x0) {
                    // Only empty lots (type 0) get a land value. Java's remainder keeps the sign,
                    // so random.nextInt() % 3 is -2 to 2, and level 0 (base 3) yields 1 to 5
                    // units, which is 250 to 1250 at priceLevel 1. The largest result, 8 + 2 = 10,
                    // still fits the 4-bit field.
                    currentMap[i][j] |= ((baseLandValues[id] + random.nextInt() % 3) << 8);
                }
            }
        }

        // Camera reset
        cameraX = 0;
        cameraY = 0;

        // Set text
        overlay.start(storyTexts[id] +
                        "\n\n" + missionTexts[id],
                null,
                3);

        // Sum of starting funds
        lastWealth = 0;

        // Start each player
        for (int i = 0; i < levelPlayers[id].length; i++) {
            int slot = levelPlayers[id][i];
            // lastWealth becomes the sum of the participants' starting funds, the baseline
            // checkInflation compares against; for level 0 that is 50000 + 90000 = 140000.
            lastWealth += startFunds[id][slot];
            players[slot].start(startFunds[id][slot], dialogTexts[slot], dialogLines[id][slot], dialogPartners[id][slot]);
        }

        // Update display range
        updateBounds();

        // false is returned only for ids outside the range of levelMaps.
        return true;
    }

    // Draws a box
    private void drawBox(int x,
                         int y,
                         int width,
                         int height,
                         Graphics g,
                         int[] colors) {
        // Body
        g.setColor(colors[0]);
        // colors is one colorPalette row: fill first, then light left and top edges, then dark
        // bottom and right edges.
        g.fillRect(x, y, width, height);

        // Outline
        g.setColor(colors[1]);
        // Edge lines stop one pixel short of each corner, so the corners keep the fill color and
        // the box looks bevelled.
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.setColor(colors[2]);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    // Paints map background (first layer: blocks)
    void paintTiles(Graphics g) {
        // With no level loaded, or no change since paintMap last cleared dirty, nothing is
        // redrawn.
        if (currentMap == null || dirty == false) {
            return;
        }

        // Draw tiles
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Draw line by line
        int y = cameraY + firstRow * tileSize;
        // Drawing starts at the first visible row's pixel position: cameraY plus that row's offset
        // in the map, with x reset per row the same way.
        for (int i = firstRow; i < endRow; i++) {
            int x = cameraX + firstCol * tileSize;
            for (int j = firstCol; j < endCol; j++) {
                // Extract tile number
                int prop = currentMap[i][j] & 0xff;
                int image = tileTable[prop][0];

                // Owned lots are drawn in the owner's color
                int player = getOwner(currentMap[i][j]);
                int timer = getTimer(currentMap[i][j]);
                // Owned lots blink while their timer runs: the color box shows on even timer
                // values (including 0) and the plain tile on odd ones, so a timer of 6 alternates
                // as it counts down.
                boolean show = (timer == 0 ||
                        timer % 2 == 0);
                // player > 0 selects colorPalette[player - 1], so owner values above 3 have no
                // color row.
                if (player > 0 && show) {
                    drawBox(
                            x, y,
                            tileSize,
                            tileSize,
                            g,
                            colorPalette[player - 1]);
                } else {
                    // Draw block
                    if (tileTable[prop][1] == 0) {
                        // A rotation of 0 can use plain Graphics; other table values (90, 180,
                        // 270) are passed as the DirectGraphics manipulation argument.
                        g.drawImage(
                                tileImages[image],
                                x, y,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        dg.drawImage(
                                tileImages[image],
                                x, y,
                                Graphics.LEFT | Graphics.TOP,
                                tileTable[prop][1]);
                    }
                }
                x += tileSize;
            }
            y += tileSize;
        }
    }

    // Paints upper elements (buildings, owner marks, players)
    void paintMap(Graphics g,
                  TycoonPlayer[] players,
                  TycoonPlayer current) {
        // Runs after paintTiles in the same frame; it clears dirty below, so a second call draws
        // nothing until something marks the map again.
        if (currentMap == null || dirty == false) {
            return;
        }
        int y = cameraY + firstRow * tileSize;
        int stage;

        dirty = false;

        // Line by line
        for (int i = firstRow; i < endRow; i++) {
            int x = cameraX + firstCol * tileSize;
            // Draw players on this row
            for (int j = 0; j < players.length; j++) {
                // Every other player on this row is drawn first and the current player last, so it
                // stays on top of the others; each row's players are drawn before that row's
                // buildings.
                if (players[j] != current &&
                        players[j].getCellY() == i) {
                    players[j].drawPlayer(g);
                }
            }

            if (current != null &&
                    current.getCellY() == i) {
                current.drawPlayer(g);
            }

            // Column by column
            for (int j = firstCol; j < endCol; j++) {
                // Extract tile number
                int prop = currentMap[i][j] & 0xff;
                stage = getStage(currentMap[i][j]);
                // Get timer
                int timer = getTimer(currentMap[i][j]);
                // Get owner
                int owner = getOwner(currentMap[i][j]);
                boolean show = (timer == 0 ||
                        timer % 2 == 0);

                // Draw building
                if (show &&
                        stage > 0 &&
                        stage <= overlayImages.length) {
                    // Buildings for stages 1 to 3 are anchored bottom-center 4 pixels above the
                    // tile's bottom edge, so taller images rise into the row above; a blinking lot
                    // hides its building on odd timer values, just as paintTiles hides its color.
                    g.drawImage(
                            overlayImages[stage - 1],
                            x + tileSize / 2,
                            y + tileSize - 4,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    // Draw owner mark
                    if (showLabels && owner > 0) {
                        // The owner bar sits one pixel above the building image's top: a 14-by-4
                        // fill in the owner's color with a 13-by-3 black outline, which covers the
                        // same 14-by-4 pixels because drawRect adds one pixel to each size.
                        int height = y + tileSize -
                                overlayImages[stage - 1].getHeight() - 1;
                        g.setColor(colorPalette[owner - 1][0]);
                        g.fillRect(
                                x - 7 +
                                        tileSize / 2,
                                height,
                                14, 4);
                        g.setColor(0x0);
                        g.drawRect(
                                x - 7 +
                                        tileSize / 2,
                                height,
                                13, 3);
                    }
                }
                x += tileSize;
            }
            y += tileSize;
        }
    }

    // Next random number
    int nextRandom() {
        // Random.nextInt may be negative, so callers that need an index must fold the sign
        // themselves.
        return random.nextInt();
    }

    // Building type of a tile, -1 if none
    int getBuildingType(int x, int y) {
        // Off-map cells report -1, the same as tiles without a building type.
        if (isOutOfBounds(x, y)) {
            return -1;
        }
        int mode = currentMap[y][x] & 0xff;
        // Only tileTable rows with a fifth column (rows 40 to 42, types 1 to 3) carry a building
        // type.
        if (tileTable[mode].length <= 4) {
            return -1;
        }
        return tileTable[mode][4];
    }

    // Income from the player's own lots along the path in all four directions
    int sumAdjacentYield(int owner,
                         int x,
                         int y) {
        // Sums the four directions right, down, left, up. A lot beside the start tile can be
        // reached by more than one direction but pays only once, because the first payment starts
        // its timer and later visits skip lots with a running timer.
        int count = 0;
        count += sumAlongDirection(x, y, owner, 1, 0);
        count += sumAlongDirection(x, y, owner, 0, 1);
        count += sumAlongDirection(x, y, owner, -1, 0);
        count += sumAlongDirection(x, y, owner, 0, -1);
        // dirty is set because the collected lots start blinking.
        dirty = true;
        return count;
    }

    // Walk up to 4 tiles of the same path type and collect from owned lots beside them
    private int sumAlongDirection(
            int x,
            int y,
            int owner,
            int dx,
            int dy) {
        // Collected value
        int count = 0;
        // Type of the starting tile
        int primary = currentMap[y][x] & 0xff;
        // Four steps cover the starting tile and up to three more in direction dx, dy. The walk
        // stops as soon as a tile is not a path or differs in tile type from the start, so a
        // straight stretch collects but a junction or bend ends it.
        for (int i = 0; i < 4; i++) {
            if (!isPath(x, y) ||
                    (currentMap[y][x] & 0xff) !=
                            primary) {
                break;
            }
            // Fetch neighbor
            int mode = findNeighbor(x, y, scratchIndices);
            x += dx;
            y += dy;
            // A tile with no empty lot beside it ends the walk in this direction, even if the path
            // continues.
            if (mode < 0) {
                break;
            }
            // Owned lot that is not blinking
            if (getOwner(mode) == owner && getTimer(mode) == 0) {
                // Value grows threefold per stage
                int val = getStage(mode);
                // Payout is value / 8 multiplied by 3 once per stage: 4 land units at priceLevel 1
                // are worth 1000, giving 125, and stage 2 turns that into 125 * 9 = 1125.
                int delta = getValue(mode) / 8;
                for (int j = 0; j < val; j++) {
                    delta = delta * 3;
                }
                // Timer 8 makes the paid lot blink and keeps later steps or directions from paying
                // it again until the timer has run down.
                setTimer(scratchIndices[0], scratchIndices[1], 8);
                // Add to value
                count += delta;
            }
        }
        return count;
    }

    // ======
    // Valuation
    // ======
    int sumValueOfOwner(int owner) {
        // Counts only empty-lot cells owned by this player, as land value plus all upgrade costs
        // paid so far: value 1500 at stage 3 gives 1500 + 500 + 1000 + 1500 = 4500.
        int count = 0;
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                if ((currentMap[i][j] & 0xff) == 0x0) {
                    if (getOwner(currentMap[i][j]) == owner) {
                        count += getValue(currentMap[i][j]) +
                                cumulativeCost(
                                        getValue(currentMap[i][j]),
                                        getStage(currentMap[i][j]));
                    }
                }
            }
        }
        return count;
    }

    // ======
    // Sum of building stages
    // ======
    int sumStagesOfOwner(int owner) {
        // Adds the stages of each of the owner's lots, e.g. two lots at stages 1 and 3 give 4.
        int count = 0;
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                if ((currentMap[i][j] & 0xff) == 0x0) {
                    if (getOwner(currentMap[i][j]) == owner) {
                        count += getStage(currentMap[i][j]);
                    }
                }
            }
        }

        return count;
    }

    // ==============
    // Count owned lots
    // ==============
    int countOwned(int owner) {
        // Passing owner 0 counts unowned lots, since their owner bits are 0.
        int count = 0;
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                if ((currentMap[i][j] & 0xff) == 0x0) {
                    if (getOwner(currentMap[i][j]) == owner) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    // ====
    // Prices
    // ====
    int[][] getPrices() {
        // Returns the live array, so a caller's edits change the prices that updatePrices works
        // on.
        return prices;
    }

    // Update prices for each district
    // ===============================
    void updatePrices(boolean dayEnd) {
        // Each row is [current, previous, trend], with the trend in hundredths of a percent.
        for (int i = 0; i < prices.length; i++) {
            if (dayEnd) {
                // At day end the current price becomes the previous one before drifting; when that
                // step crosses 200 or 90000, the price is clamped and a trend still pushing
                // outward is flipped to 200 or -200.
                prices[i][1] = prices[i][0];
                prices[i][0] += (prices[i][0] * prices[i][2]) / 10000;
                if (prices[i][0] < 200) {
                    prices[i][0] = 200;
                    if (prices[i][2] < 0) {
                        prices[i][2] = 200;
                    }
                } else if (prices[i][0] > 90000) {
                    prices[i][0] = 90000;
                    if (prices[i][2] > 0) {
                        prices[i][2] = -200;
                    }
                }
            }

            // Every call, day end or not, nudges the trend by random.nextInt() % 200 (from -199 to
            // 199) and keeps it within plus or minus 1000, i.e. 10 percent.
            prices[i][2] += (random.nextInt() % 200);
            if (prices[i][2] < -1000) {
                prices[i][2] = -1000;
            } else if (prices[i][2] > 1000) {
                prices[i][2] = 1000;
            }

            // The current price is then set from the previous price and the trend: previous 5000
            // with trend 400 gives 5000 * 10400 / 10000 = 5200, which is then clamped to
            // 200..90000.
            prices[i][0] = (prices[i][1] * (10000 + prices[i][2])) / 10000;
            if (prices[i][0] < 200) {
                prices[i][0] = 200;
            } else if (prices[i][0] > 90000) {
                prices[i][0] = 90000;
            }
        }
    }

    // Get district names
    // ==================
    String[] getDistrictNames() {
        // Returns the live array of ten names, index-aligned with the rows of prices.
        return districtNames;
    }


    // Set ownership on a tile
    // =======================
    boolean setOwner(int x, int y, int owner) {
        // Only empty lots (type 0) can be owned; roads, paths, buildings and off-map positions
        // return false.
        if (!isEmpty(x, y)) {
            return false;
        }

        // Blink when an owned lot changes hands
        if (getOwner(currentMap[y][x]) != 0) {
            // A lot that already has an owner starts a 6-step blink when set, including when it is
            // set to owner 0; buying an unowned lot does not blink.
            setTimer(x, y, 6);
        }

        // Only bits 12 to 15 are replaced, keeping land value, stage and timer; owner must fit in
        // 4 bits.
        currentMap[y][x] =
                (currentMap[y][x] & ~0xf000) | (owner << 12);
        dirty = true;
        return true;
    }


    // =======
    // Raise or reset the building stage
    // =======
    boolean advanceStage(int x, int y, boolean reset) {
        // The same rule as setOwner applies: only empty lots hold buildings.
        if (!isEmpty(x, y)) {
            return false;
        }
        // Get current status
        int cell = currentMap[y][x];
        // Get building level
        int stage = reset ? 0 : getStage(cell) + 1;
        // Already at the top stage
        if (stage > 3) {
            // Stage 3 is the top: from stage 3 the next would be 4, so the call fails and the cell
            // is left untouched.
            return (false);
        }

        // Writes the new stage into bits 16 to 19 of the cell read before the check, leaving
        // owner, value and timer as they were.
        currentMap[y][x] = (cell & ~0xf0000) | (stage << 16);
        // A reset blinks for 6 ticks; an upgrade does not.
        if (reset) {
            setTimer(x, y, 6);
        }
        dirty = true;
        return true;
    }

    // =========
    // Building info
    // =========
    int getOwner(int prop) {
        // Owner bits 12 to 15; 0 means unowned.
        return (prop >> 12) & 0xf;
    }

    int getValue(int prop) {
        // Land units times 250 times the current multiplier: 5 units at priceLevel 4 give 5000.
        // Because priceLevel is applied on read, each doubling reprices every lot at once.
        return ((prop >> 8) & 0xf) * 250 * priceLevel;
    }

    int getStage(int prop) {
        // Building stage from bits 16 to 19; advanceStage keeps it between 0 and 3.
        return (prop >> 16) & 0xf;
    }

    int getTimer(int prop) {
        // Blink timer from bits 20 to 23; 0 means idle.
        return (prop >> 20) & 0xf;
    }

    // Cost for given upgrade level
    int scaleCost(int cost, int stage) {
        // Cost of the stage-th upgrade, a third of cost per stage: cost 900 at stage 2 gives 600.
        return cost * stage / 3;
    }

    // Total cumulative cost
    int cumulativeCost(int cost, int stage) {
        // Adds (cost / 3) * k for k = 1..stage, with the third rounded once: cost 1000 at stage 3
        // gives 333 + 666 + 999 = 1998, and stage 0 gives 0.
        int unit = cost / 3;
        int sum = 0;
        for (int i = 0; i < stage; i++) {
            sum += unit;
            unit += (cost / 3);
        }
        return sum;
    }

    // Set timer
    void setTimer(int x, int y, int time) {
        // Timers are kept only on empty lots; calls for any other cell are ignored.
        if (!isEmpty(x, y)) {
            return;
        }
        // time must be 0 to 15 to stay within bits 20 to 23; setting dirty makes each change
        // redraw.
        currentMap[y][x] = (currentMap[y][x] & ~0xf00000) | (time << 20);
        dirty = true;
    }

    // Count down all running timers
    boolean tickTimers() {
        // Each call lowers every running timer by one, and because setTimer sets dirty, each tick
        // redraws the blinking lots.
        if (currentMap == null) {
            return false;
        }
        boolean active = false;
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                int time = getTimer(currentMap[i][j]);
                // The result is true if any timer was nonzero before this call; a timer at 1
                // reaches 0 and still reports true this one time.
                if (time > 0) {
                    setTimer(j, i, time - 1);
                    active = true;
                }
            }
        }
        return active;
    }

    // Search for empty neighbor around position
    int findNeighbor(int x, int y, int[] coords) {
        // Checks right, down, left, up and stops at the first empty lot, writing its x and y into
        // coords[0] and coords[1] and returning its whole cell int; -1 means none and cannot clash
        // with a cell, which uses only bits 0 to 23.
        for (int dir = 0; dir <= 3; dir++) {
            if (isEmpty(x + directions[dir][0],
                    y + directions[dir][1])) {
                coords[0] = x + directions[dir][0];
                coords[1] = y + directions[dir][1];
                return currentMap[coords[1]][coords[0]];
            }
        }
        return -1;
    }

    // Clear player ownership
    void clearOwner(int owner) {
        for (int i = 0; i < currentMap.length; i++) {
            for (int j = 0; j < currentMap[i].length; j++) {
                if ((currentMap[i][j] & 0xff) == 0x0) {
                    if (getOwner(currentMap[i][j]) == owner) {
                        // Removes only the owner bits from the player's lots; land value, building
                        // stage and timer stay.
                        currentMap[i][j] = currentMap[i][j] & ~0xf000;
                    }
                }
            }
        }
        dirty = true;
    }

    // Search for adjacent road
    // =======================
    boolean isNearRoad(int x, int y) {
        // True if any of the four neighbors is a road tile (fourth column exactly 0x80, which in
        // tileTable is only row 43); the position itself is not checked.
        for (int i = 0; i <= 3; i++) {
            if (isRoad(x + directions[i][0], y + directions[i][1])) {
                return true;
            }
        }
        return false;
    }

    // Probe functions

    // Out of bounds check
    // ===================
    private boolean isOutOfBounds(int x, int y) {
        // Each row is checked against its own length, so the bound holds per row.
        if (y < 0 || y >= currentMap.length) {
            return true;
        }
        if (x < 0 || x >= currentMap[y].length) {
            return true;
        }
        return false;
    }

    // Empty area check
    // ===============
    private boolean isEmpty(int x, int y) {
        // Empty means tile type 0, the buildable lot, whether it is owned or not; off-map counts
        // as not empty.
        if (isOutOfBounds(x, y)) {
            return false;
        }
        int mode = currentMap[y][x] & 0xff;
        return (mode == 0);
    }

    // Road check
    // ==========
    private boolean isRoad(int x, int y) {
        if (isOutOfBounds(x, y)) {
            return false;
        }
        int mode = currentMap[y][x] & 0xff;
        // Rows with only three columns carry no flags and are not roads.
        if (tileTable[mode].length <= 3) {
            return false;
        }
        return (tileTable[mode][3] == 0x80);
    }

    // Walkable path check
    // =============
    private boolean isPath(int x, int y) {
        if (isOutOfBounds(x, y)) {
            return false;
        }
        int mode = currentMap[y][x] & 0xff;
        // The type comes from the low 8 bits, so it is never negative, but it can exceed the 45
        // rows of tileTable; such types count as non-path.
        if (mode < 0 || mode >= tileTable.length) {
            return false;
        }
        if (tileTable[mode].length <= 3) {
            return false;
        }
        // A path tile has any of the four direction bits set; row 43's 0x80 has none, so roads are
        // not paths.
        return ((tileTable[mode][3] & 0xf) > 0);
    }

    // Directional features
    // ===================
    private boolean hasSide(int x, int y, int dir) {
        if (!isPath(x, y)) {
            return (false);
        }
        // Directions 0 to 3 map to bits 1, 2, 4, 8, the same right, down, left, up order as
        // directions: tile row 29 with flags 0x5 opens right and left, so dir 1 (down) gives 0x5 &
        // 0x2 = 0 and false.
        int val = 0;
        switch (dir) {
            case 0:
                val = 0x1;
                break;
            case 1:
                val = 0x2;
                break;
            case 2:
                val = 0x4;
                break;
            case 3:
                val = 0x8;
                break;
            default:
                break;
        }
        if (val == 0) {
            return (false);
        }
        int mode = currentMap[y][x] & 0xff;
        return ((tileTable[mode][3] & val) == val);
    }

    // =============
    // Column path tile count
    // =============
    private int countPathsInColumn(int column) {
        // Counts path tiles down one column; pickRandomColumn uses it to skip columns with no
        // path.
        int count = 0;
        for (int i = 0; i < currentMap.length; i++) {
            if (isPath(column, i)) {
                count++;
            }
        }
        return count;
    }

    // Select random column
    // ======================
    int pickRandomColumn() {
        // Column count
        int count = 0;
        // Collects every column containing a path tile and picks one at random; the map needs at
        // least one such column, because count is the divisor.
        for (int i = 0; i < currentMap[0].length; i++) {
            if (countPathsInColumn(i) > 0) {
                scratchIndices[count] = i;
                count++;
            }
        }

        // Math.abs folds the sign of nextInt before taking the remainder by count.
        return (scratchIndices[Math.abs(random.nextInt()) % count]);
    }

    // Random row within a column
    // ==========================
    int pickRandomRow(int column) {
        // Count path tiles on this column
        int count = 0;
        // Same scheme as pickRandomColumn, over the rows where the given column is a path; the
        // column must hold at least one path tile, because count is the divisor.
        for (int i = 0; i < currentMap.length; i++) {
            if (isPath(column, i)) {
                scratchIndices[count] = i;
                count++;
            }
        }
        return (scratchIndices[Math.abs(random.nextInt()) % count]);
    }

    // Convert grid coordinate to pixel at cell center
    // ============================================
    int cellCenterX(int x) {
        // Map-pixel center of a column before the camera offset: with tileSize 16, column 3 gives
        // 48 + 8 = 56.
        return tileSize * x + (tileSize >> 1);
    }

    int cellCenterY(int y) {
        // Row centers sit 4 pixels below the geometric center: row 2 with tileSize 16 gives 32 + 8
        // + 4 = 44.
        return tileSize * y + (tileSize >> 1) + 4;
    }

    // Pick a random next step along the path, not turning back
    // =====================
    int pickNextStep(int x,
                     int y,
                     int prevDir,
                     int[] coords) {
        // Check available directions
        int count = 0;
        // reverse is the opposite of the last move; since directions are ordered right, down,
        // left, up, adding 2 mod 4 flips it, so prevDir 0 (right) excludes 2 (left).
        int reverse = (prevDir + 2) % 4;
        for (int i = 0; i <= 3; i++) {
            if (i == reverse) {
                continue;
            }
            // A direction qualifies when the current tile opens that way and the neighbor is
            // itself a path tile; at least one must qualify, since count divides below.
            if (hasSide(x, y, i) &&
                    isPath(x + directions[i][0],
                            y + directions[i][1])) {
                scratchIndices[count] = i;
                count++;
            }
        }

        // The chosen direction index is returned and the next cell written to coords, so the
        // result can serve as prevDir on the following step.
        int mode = scratchIndices[Math.abs(random.nextInt()) % count];
        // Save next position
        coords[0] = x + directions[mode][0];
        coords[1] = y + directions[mode][1];

        return mode;
    }

    // Render minimap for current view
    // ================================
    void paintMinimap(Graphics g,
                      boolean drawLeft,
                      TycoonPlayer[] players) {
        // Quit when empty
        if (currentMap == null || !showLabels) {
            // The minimap appears only while labels are on, sharing that toggle with the owner
            // bars.
            return;
        }
        // Mini map dimensions
        int height = currentMap.length * tileScale;
        // Each cell becomes tileScale pixels: level 1's 28-by-15 grid at scale 3 is 84 by 45
        // pixels.
        int width = currentMap[0].length * tileScale;
        // Top-left corner
        int x = drawLeft ? 2 : (GameCanvas.screenWidth - width - 2);
        // drawLeft puts the map 2 pixels from the left and 12 above the bottom; otherwise it sits
        // 2 pixels in from the top-right corner.
        int y = drawLeft ? (GameCanvas.screenHeight - height - 12) : 2;
        // Iterate through tiles
        int curY = y + 1, curX;
        for (int i = 0; i < currentMap.length; i++) {
            curX = x + 1;
            for (int j = 0; j < currentMap[i].length; j++) {
                int mode = currentMap[i][j] & 0xff;
                // Empty-space logic
                if (mode == 0x0) {
                    // Determine ownership color
                    int owner = getOwner(currentMap[i][j]);
                    // Empty lots show their owner's fill color, or tileTable row 0's color when
                    // unowned; every other tile uses its own table color.
                    if (owner == 0) {
                        // Use background
                        g.setColor(tileTable[mode][2]);
                    } else {
                        // Player color
                        g.setColor(colorPalette[owner - 1][0]);
                    }
                } else {
                    // Use stored color
                    g.setColor(tileTable[mode][2]);
                }
                g.fillRect(curX, curY, tileScale, tileScale);
                curX += tileScale;
            }
            curY += tileScale;
        }

        // Outline
        g.setColor(0x0);
        g.drawRect(x, y, width, height);

        // Compute draw position
        int drawX = x - cameraX * tileScale / tileSize;
        // Camera pixels convert to minimap pixels by tileScale / tileSize, and since cameraX is
        // negative when scrolled, subtracting moves the box right and down: cameraX -64 at scale 3
        // and tileSize 16 shifts it 12 pixels.
        int drawY = y - cameraY * tileScale / tileSize;
        int drawWidth = width * GameCanvas.screenWidth / getPixelWidth();
        // The viewport box is the minimap size scaled by the screen-to-map pixel ratio.
        int drawHeight = height * GameCanvas.screenHeight / getPixelHeight();

        // Draw viewport overlay
        g.setColor(0xffffff);

        g.setColor(0xff0000);
        g.drawRect(drawX, drawY, drawWidth, drawHeight);

        // Show player positions
        for (int i = 0; i < players.length; i++) {
            // Players whose game is over are left off; the rest are drawn as circles in
            // colorPalette[i], chosen by array position, centered on the point cellX * tileScale +
            // x.
            if (players[i].isOver()) {
                continue;
            }
            g.setColor(colorPalette[i][0]);
            int playerX = players[i].getCellX() * tileScale + x;
            int playerY = players[i].getCellY() * tileScale + y;
            // An arc equal to the full width and height turns the rounded rectangle into a circle
            // of diameter 2 * tileScale.
            g.fillRoundRect(
                    playerX - tileScale,
                    playerY - tileScale,
                    tileScale * 2,
                    tileScale * 2,
                    tileScale * 2,
                    tileScale * 2);

            g.setColor(0x0);
            g.drawRoundRect(
                    playerX - tileScale,
                    playerY - tileScale,
                    tileScale * 2,
                    tileScale * 2,
                    tileScale * 2,
                    tileScale * 2);
        }
    }

    // Helper methods for camera

    int getPixelWidth() {
        // Full map size in pixels, taken from the first row's length; getPixelHeight likewise uses
        // the row count.
        return tileSize * currentMap[0].length;
    }

    int getPixelHeight() {
        return tileSize * currentMap.length;
    }

    int getCameraX() {
        return cameraX;
    }

    int getCameraY() {
        return cameraY;
    }

    // ===============
    // Center a point
    // ===============
    boolean centerCamera(int px, int py) {
        // oldX and oldY let the method report whether the view actually moved.
        int oldX = cameraX;
        int oldY = cameraY;
        // Places map point (px, py) at screen center: on a 176-pixel-wide screen, px 180 gives
        // cameraX 88 - 180 = -92.
        cameraX = GameCanvas.screenWidth / 2 - px;
        cameraY = GameCanvas.screenHeight / 2 - py;
        int width = getPixelWidth();
        int height = getPixelHeight();
        // Clamp to bounds
        if (cameraX > 0) {
            // Clamping keeps the map covering the screen: a positive offset would show space left
            // of the map, and cameraX + width below screenWidth would show space past its right
            // edge. With a 192-pixel-wide map, -92 + 192 = 100 < 176, so cameraX becomes 176 - 192
            // = -16.
            cameraX = 0;
        } else if (cameraX + width < GameCanvas.screenWidth) {
            cameraX = GameCanvas.screenWidth - width;
        }

        if (cameraY > 0) {
            cameraY = 0;
        } else if (cameraY + height < GameCanvas.screenHeight) {
            cameraY = GameCanvas.screenHeight - height;
        }
        if (oldX == cameraX && oldY == cameraY) {
            // No movement returns false and leaves dirty and the visible range untouched.
            return (false);
        }
        dirty = true;
        // A moved camera invalidates the visible range, so it is recomputed before the next paint.
        updateBounds();
        return true;
    }

    // Recalculate which tiles are visible
    private void updateBounds() {
        // The first visible column is the number of whole tiles the camera has scrolled past, and
        // the end uses ceiling division so a partly visible tile is drawn: cameraX -40, tileSize
        // 16 and a 176-pixel screen give firstCol 2 and endCol (176 + 40 + 15) / 16 = 14.
        firstCol = -cameraX / tileSize;
        endCol = (GameCanvas.screenWidth - cameraX + tileSize - 1) /
                tileSize;
        // End indices are clamped to the grid so the paint loops never index past it; rows follow
        // the same rule.
        if (endCol > currentMap[0].length) {
            endCol = currentMap[0].length;
        }
        firstRow = -cameraY / tileSize;
        endRow = (GameCanvas.screenHeight - cameraY + tileSize - 1) /
                tileSize;
        if (endRow > currentMap.length) {
            endRow = currentMap.length;
        }
    }
}
