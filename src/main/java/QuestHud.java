/*
 * Keeps the player's inventory as two parallel byte arrays and draws the HUD: four status meters
 * on top, an inventory bar under the view, a full-view text panel and a one-second row of newly
 * gained items. loadQuestThings fills the quest records; collectQuestThings then hands matching
 * rewards to addItem, which also queues the item in newItems and sets showNewItems so that
 * drawNewItems shows it. removeItem keeps itemIds and itemTextIds aligned by index and resets the
 * selection. The geometry statics set the positions used by every draw method.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuestHud {
    /**
     * The view starts at topOffset and is viewHeight tall, so the inventory bar starts at y 144;
     * centerX is half of the width 176.
     */
    public static int screenWidth = 176;
    public static int centerX = 88;
    public static int centerY = 80;
    public static int viewHeight = 128;
    public static int topOffset = 16;
    public static Image itemsImage;
    /**
     * itemIds and itemTextIds are parallel: the same index gives an item and its text id.
     */
    public static byte[] itemIds;
    public static byte[] itemTextIds;
    public static byte selectedIndex = 0;
    public static byte inventoryBarHeight = 16;
    /**
     * Text handles indexed by text id, passed to the font's drawLine.
     */
    public static final int[] texts = new int[Layout.itemTextCount];
    public static boolean showNewItems = false;
    /**
     * 0 means the display timer has not started.
     */
    public static long newItemsShownAt = 0L;
    public static byte[] newItems = new byte[0];
    public static Image statusIcons;
    public static byte statusBarHeight = 16;
    /**
     * Four bytes per record: map, trigger, item id, text id.
     */
    public static byte[] questThings = new byte[0];
    /**
     * Each row is x, y, width and height in itemsImage, indexed by item id; the last, 7-pixel-wide
     * row is drawn at the right edge of the inventory bar.
     */
    public static final int[][] itemFrames = new int[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}, {64, 16, 16, 16}, {0, 32, 16, 16}, {16, 32, 16, 16}, {32, 32, 16, 16}, {48, 32, 16, 16}, {0, 0, 0, 0}, {64, 32, 7, 16}};
    /**
     * Rows 4 to 7 are drawn in full as meter backgrounds, and rows 0 to 3 are drawn over them cut
     * to the fill width.
     */
    public static final int[][] statusFrames = new int[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}, {48, 16, 16, 16}};

    // Shows the newly added items centered on screen for one second.
    public static final void drawNewItems(Graphics graphics) {
        if (showNewItems) {
            // The one-second timer starts at the first draw after showNewItems is set, not when
            // the item is added.
            if (newItemsShownAt == 0L) {
                newItemsShownAt = System.currentTimeMillis();
            }

            // The icons are 16 pixels wide and centered on centerX; e.g. 3 items start at 88-24=64
            // and end at 112.
            int startX = centerX - newItems.length * 8;

            for (int index = 0; index < newItems.length; ++index) {
                GameCanvas.drawSprite(graphics, itemsImage, itemFrames[newItems[index]], startX + index * 16, centerY - 8, 20);
            }

            // After more than 1000 ms the queue is cleared and the popup ends.
            if (newItemsShownAt < System.currentTimeMillis() - 1000L) {
                showNewItems = false;
                newItemsShownAt = 0L;
                newItems = new byte[0];
            }
        }

    }

    // Quest records are four bytes each; a record matching the current target and the given value
    // hands out its item and text once.
    public static final void collectQuestThings(int trigger) {
        for (int index = 0; index < questThings.length; index += 4) {
            if (questThings[index] == GameCanvas.current_map && questThings[index + 1] == trigger) {
                addItem(questThings[index + 2], questThings[index + 3]);
                // Setting the map byte to 0 stops the record from matching again unless the
                // current map is 0.
                questThings[index] = 0;
            }
        }

    }

    public static final void removeItem(byte itemId) {

        int index;
        // Only the first matching entry is removed from both arrays; with no match nothing
        // changes.
        for (index = 0; index < itemIds.length; ++index) {
            if (itemIds[index] == itemId) {
                // Elements before and after index are copied into a shorter array; e.g. removing
                // index 1 from {4,7,9} gives {4,9}.
                byte[] reduced = new byte[itemIds.length - 1];
                System.arraycopy(itemIds, 0, reduced, 0, index);
                System.arraycopy(itemIds, index + 1, reduced, index, itemIds.length - index - 1);
                itemIds = new byte[reduced.length];
                System.arraycopy(reduced, 0, itemIds, 0, itemIds.length);
                reduced = new byte[itemTextIds.length - 1];
                System.arraycopy(itemTextIds, 0, reduced, 0, index);
                System.arraycopy(itemTextIds, index + 1, reduced, index, itemTextIds.length - index - 1);
                itemTextIds = new byte[reduced.length];
                System.arraycopy(reduced, 0, itemTextIds, 0, itemTextIds.length);
                selectedIndex = 0;
                // selectedItem becomes -1 when the inventory is empty.
                GameCanvas.selectedItem = itemIds.length > 0 ? itemIds[selectedIndex] : -1;
                break;
            }
        }

    }

    public static final void addItem(byte itemId, byte textId) {

        // Appends the item to itemIds, its text to itemTextIds and the item to newItems;
        // duplicates are allowed.
        byte[] enlarged = new byte[itemIds.length + 1];
        System.arraycopy(itemIds, 0, enlarged, 0, itemIds.length);
        itemIds = new byte[enlarged.length];
        System.arraycopy(enlarged, 0, itemIds, 0, itemIds.length - 1);
        itemIds[itemIds.length - 1] = itemId;
        enlarged = new byte[itemTextIds.length + 1];
        System.arraycopy(itemTextIds, 0, enlarged, 0, itemTextIds.length);
        itemTextIds = new byte[enlarged.length];
        System.arraycopy(enlarged, 0, itemTextIds, 0, itemTextIds.length - 1);
        itemTextIds[itemTextIds.length - 1] = textId;
        enlarged = new byte[newItems.length + 1];
        System.arraycopy(newItems, 0, enlarged, 0, newItems.length);
        newItems = new byte[enlarged.length];
        System.arraycopy(enlarged, 0, newItems, 0, newItems.length - 1);
        newItems[newItems.length - 1] = itemId;
        showNewItems = true;
    }

    public static final void drawInventoryBar(Graphics graphics) {
        if (GameCanvas.menuChoice) {
            graphics.setColor(7338240);
        } else {
            graphics.setColor(14869217);
        }

        if (inventoryBarHeight > 0) {
            graphics.setClip(0, viewHeight + topOffset, screenWidth, inventoryBarHeight);
            graphics.fillRect(0, viewHeight + topOffset, screenWidth, inventoryBarHeight);
            graphics.setColor(0);
            // The divider at x 18 separates the selected item's 16-pixel icon at x 0 from the rest
            // of the bar.
            graphics.drawLine(18, viewHeight + topOffset, 18, viewHeight + topOffset + inventoryBarHeight);
            if (itemIds.length > 0) {
                GameCanvas.drawSprite(graphics, itemsImage, itemFrames[itemIds[selectedIndex]], 0, viewHeight + topOffset, 20);
            }

            graphics.setClip(0, viewHeight + topOffset, screenWidth, inventoryBarHeight);
            if (selectedIndex == 0) {
                graphics.setColor(12885883);
            } else {
                graphics.setColor(15919326);
            }

            // Two 5-pixel strips at the top and bottom of the right-edge area at x 169 are
            // highlighted when the first or the last item is selected.
            graphics.fillRect(screenWidth - itemFrames[itemFrames.length - 1][2], viewHeight + topOffset, screenWidth - itemFrames[itemFrames.length - 1][2], 5);
            if (selectedIndex == itemIds.length - 1) {
                graphics.setColor(12885883);
            } else {
                graphics.setColor(15919326);
            }

            graphics.fillRect(screenWidth - itemFrames[itemFrames.length - 1][2], viewHeight + topOffset + 11, screenWidth - itemFrames[itemFrames.length - 1][2], 5);
            GameCanvas.drawSprite(graphics, itemsImage, itemFrames[itemFrames.length - 1], screenWidth - itemFrames[itemFrames.length - 1][2], viewHeight + topOffset, 20);
            graphics.setClip(0, viewHeight + topOffset, screenWidth, inventoryBarHeight);
            graphics.setColor(0);
            if (itemIds.length > 0) {
                // The selected item's text is drawn at centerX+8, a quarter of the bar height (4
                // pixels) below the bar's top.
                GameCanvas.font.drawLine(texts[itemTextIds[selectedIndex]], graphics, centerX + 8, viewHeight + topOffset + inventoryBarHeight / 4, 17);
            }

        }
    }

    public static final void drawTextPanel(Graphics graphics) {
        if (GameCanvas.itemInfoShown) {
            graphics.setClip(0, topOffset, screenWidth, viewHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, topOffset, screenWidth, viewHeight);
            // A new item shows Layout.firstNoteLines lines from Layout.noteText; otherwise
            // Layout.secondNoteLines lines follow that first block.
            int firstText = GameCanvas.itemIsNew ? Layout.noteText : Layout.noteText + Layout.firstNoteLines;
            byte lineCount = GameCanvas.itemIsNew ? Layout.firstNoteLines : Layout.secondNoteLines;
            graphics.setColor(0);

            for (int line = 0; line < lineCount; ++line) {
                // Lines are 15 pixels apart, starting 10 pixels in from the view's top-left
                // corner.
                GameCanvas.font.drawLine(texts[line + firstText], graphics, 10, topOffset + 10 + line * 15, 20);
            }
        }

    }

    public static final void drawStatusBar(Graphics graphics) {
        // One tick value is read for all four meters, so they blink together.
        byte blinkCounter = GameCanvas.tickCounter;
        if (statusBarHeight > 0) {
            graphics.setClip(0, 0, screenWidth, viewHeight);
            graphics.setColor(7105644);
            graphics.fillRect(0, 0, screenWidth, statusBarHeight);
            // (176-36)/3 = 46, putting the icons at x 10, 56, 102 and 148, so the last one ends at
            // 164.
            int spacing = (screenWidth - 20 - 16) / 3;

            for (int stat = 0; stat < 4; ++stat) {
                GameCanvas.drawSprite(graphics, statusIcons, statusFrames[stat + 4], 10 + stat * spacing, statusBarHeight - 17, 20);
                // The fill scales a stat to 16 pixels by its capacity; e.g. 50 out of 100 gives 8
                // pixels. The fourth meter is then recomputed from energy.
                int fillWidth = 16 * GameCanvas.people_st[GameCanvas.people_mode * GameCanvas.statCount + stat] / (stat == 0 ? GameCanvas.capacityA(GameCanvas.people_mode) : (stat == 1 ? GameCanvas.capacityB(GameCanvas.people_mode) : (stat == 2 ? GameCanvas.capacityC(GameCanvas.people_mode) : GameCanvas.defaultSleep())));
                if (stat == 3) {
                    fillWidth = 16 * GameCanvas.energy / GameCanvas.defaultSleep();
                }

                GameCanvas.drawClippedSprite(graphics, statusIcons, statusFrames[stat], 10 + stat * spacing, statusBarHeight - 17, fillWidth, 20);
                // Low values blink
                if (GameCanvas.people_st[GameCanvas.people_mode * GameCanvas.statCount + stat] < 20 && stat != 3 || stat == 3 && GameCanvas.energy < 20) {
                    // Stat 0 below -10 gets its own overlay color.
                    if (stat == 0 && GameCanvas.people_st[GameCanvas.people_mode * GameCanvas.statCount + stat] < -10) {
                        graphics.setColor(16199174);
                    } else {
                        graphics.setColor(16235270);
                    }

                    // The overlay shows during ticks 5-9, 15-19, 25-29, 35-39 and 45-49, and is
                    // off at all other ticks, including 50 and above.
                    if (blinkCounter >= 5 && blinkCounter < 10 || blinkCounter >= 15 && blinkCounter < 20 || blinkCounter >= 25 && blinkCounter < 30 || blinkCounter >= 35 && blinkCounter < 40 || blinkCounter >= 45 && blinkCounter < 50) {
                        graphics.setClip(10 + stat * spacing, statusBarHeight - 17, 16, 16);
                        graphics.fillRect(10 + stat * spacing, statusBarHeight - 17, 16, 16);
                    }
                }
            }

        }
    }

    public static final void loadQuestThings() throws IOException {
        System.out.println("load_quest_things");
        DataInputStream questStream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("/questthings.dat"));
        // An unsigned short length precedes the bytes; collectQuestThings reads four bytes per
        // record, so the length must be a multiple of four.
        int length = questStream.readUnsignedShort();
        questThings = new byte[length];

        for (int index = 0; index < length; ++index) {
            questThings[index] = questStream.readByte();
        }
        questStream.close();

    }
}
