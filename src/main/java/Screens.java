import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens
 *
 * Owns every non-gameplay screen: splash, main menu, sound settings,
 * scrollable text list, score summary screen, and help/info screen.
 * All drawing lives here; navigation state is updated via handleKey().
 */
public final class Screens {

    public static int screenHeight = 220;
    public static int screenWidth = 176;
    public static int centerX = 88;

    public static Image backgroundSheet;    // sprite sheet holding the menu selection cursor
    public static Image logoImage;          // company logo shown during the splash screen
    public static Image gameBackground;     // game art drawn behind menus once the splash ends
    public static int screenState = 0;      // active screen: 0=main, 1=sound, 2=text list, 3=info
    public static int[] itemIds = new int[17];     // text IDs of the displayed menu items
    public static byte selectedIndex = 0;   // currently highlighted row on the main menu
    public static byte titleItem = 0;   // itemIds index of the last confirmed main-menu entry, shown as the screen title

    // sprite sheet rect used for the main-menu selection cursor: {x, y, w, h}
    public static final int[] iconPosition = {24, 0, 50, 16};

    public static byte itemTotal = Layout.maxItems; // total number of text IDs
    public static int[] itemValues = new int[itemTotal];   // text IDs used by the text list screen
    public static byte scrollPage = 0;   // current scroll page in the text list screen
    private static int fullPages = itemTotal / 10;    // number of complete 10-item pages
    /**
     * This is the ceiling of itemTotal / 10: 99 items give 9 full pages plus one, so 10 pages.
     */
    public static byte pageCount = (byte) (fullPages * 10 == itemTotal
            ? fullPages : fullPages + 1); // total pages needed

    public static long splashStart = 0L; // timestamp for the splash screen timer
    public static boolean showingSplash = true; // true until the splash countdown expires
    public static boolean menuReady = false;   // true after the first game-logo frame is drawn

    public static int[] chosenItems;                    // text IDs and scores for the summary screen
    public static byte chosenCount;                   // number of entries in chosenItems
    public static byte pageIndex = 0;                   // current page of the summary screen
    public static byte pageTotal = 1;                   // total 10-item pages in the summary screen
    public static final byte chosenCap = Layout.chosenCapacity; // capacity of the source item pool
    public static int[] itemPool = new int[chosenCap];    // source pool of text IDs for the summary

    public static BitmapFont font; // font for menu text
    /**
     * Only this flag stops the dark font from being reloaded on every game-logo frame.
     */
    private static boolean fontLoaded = false;   // true after the dark font has been loaded once

    // Draw the company logo for 3 seconds, then the game logo screen
    public static final void paintSplash(Graphics g) {
        // Once the company logo is shown and the font is not yet loaded, assign text indices and load it
        if (logoImage != null && font == null) {
            // This runs on the second call, because the first call only loads the logo, so the
            // logo frame appears before the font is loaded.
            GameCanvas.assignTextIndices();
            font = new BitmapFont("lng", 1);
            System.out.println("loaded font");
        }

        // On the first frame, load the company logo from resources
        if (logoImage == null && showingSplash == true) {
            logoImage = ImageUtil.loadImage("/LogoFirm.png");
        }

        // Save the start time for the splash countdown
        if (splashStart == 0L) {
            splashStart = System.currentTimeMillis();
        }

        // The 3 s timer runs twice: once for the company logo and, after being reset to 0, once
        // more for the game logo.
        if (System.currentTimeMillis() - splashStart > 3000L) {

            if (showingSplash) {
                // Switch from company logo to game logo screen
                showingSplash = false;
                splashStart = 0L;
                logoImage = null;

                // Load game artwork
                if (gameBackground == null) {
                    gameBackground = ImageUtil.loadImage("/LogoGame.png");
                }

                // Attempt to read saved sound setting
                ImageUtil.loadSoundSetting();

            } else {
                // Game logo finished — enter the main menu
                GameCanvas.screenState = 1;
            }
        }

        if (showingSplash) {
            // Draw company logo centred on a black background
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, centerX, 0, 17);
            return;
        }

        // From the second game-logo frame on, load the dark font and the remaining resources once
        if (menuReady && !fontLoaded) {
            // menuReady is still false on the first game-logo frame, so that frame is drawn before
            // the dark font and settings load.
            fontLoaded = true;
            g.setFont(GameCanvas.systemFont);
            GameCanvas.font = new BitmapFont("lng", 0);
            GameCanvas.loadSettings();
        }
        menuReady = true;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw game background at the top-centre
        g.drawImage(gameBackground, centerX, 0, 17);

        // Draw the prompt at the bottom
        paintHighlight(g, itemIds[14], 0, centerX, screenHeight - 20, 17);
        // Anchor 17 is HCENTER|TOP; the text sits on a colour-0 box of matching size.
        font.drawLine(itemIds[14], g, centerX, screenHeight - 20, 17);
    }

    // Main menu rendering and navigation
    // Draw the appropriate menu screen based on screenState, with a periodic music loop trigger
    public static final void paintMenu(Graphics g) {
        // Loop the menu music if it has been longer than ~17 s since the last play call
        if (System.currentTimeMillis() - GameCanvas.musicStartedAt > 17000L) {
            // play() does nothing while sound is off or while an equal- or higher-priority sound
            // runs, yet the timestamp still advances.
            GameCanvas.soundIntro.play();
            GameCanvas.musicStartedAt = System.currentTimeMillis();
        }

        // Fill the screen with black, then draw the game background on top
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(gameBackground, centerX, 0, 17);
        switch (screenState) {
            case 0:
                paintMainMenu(g);
                return;
            case 1:
                paintSoundMenu(g);
                return;
            case 2:
                paintHelp(g);
                return;
            case 3:
                paintInfoScreen(g);
                break;
        }
    }

    // Draw the main menu: a selection cursor sprite followed by the text rows for each menu item
    private static final void paintMainMenu(Graphics g) {
        // Without a save, row 0 is hidden and the cursor is kept off it.
        int count = 5;  
        if (GameCanvas.saveExists) {
            count = 6;  
        } else if (selectedIndex == 0) {
            selectedIndex = 1;  
        }
        // This centres the block around y 140: six rows start at 80, five rows at 90.
        int top = 140 - 20 * count / 2;  

        // Draw the selection-arrow sprite pointing at the highlighted row
        GameCanvas.drawSprite(g, backgroundSheet, iconPosition, 5,
                top + selectedIndex * 20 - 6, 6);

        // Row i is drawn at top + 20*i, so with five rows the first drawn row (i = 1) lands at
        // 110. The cursor uses the same formula with 6 px less.
        for (int i = 6 - count; i < 6; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 36 is LEFT|BOTTOM, so y is the row's bottom edge.
            font.drawLine(itemIds[i], g, centerX - 25, top + 20 * i, 36);
        }
    }

    /**
     * paintHighlight — fills a rectangle of the given colour behind a text
     * line, sized to the line plus a few pixels of padding.
     */
    public static final void paintHighlight(Graphics g, int textId, int colour, int x, int y, int flags) {
        // Blank lines get no box. Both fonts are built from lng.dat, so widths taken from font
        // also fit GameCanvas.font.
        if (font.lineWidth[textId] == 0) {
            return;
        }

        int drawX = x + ImageUtil.mirrorOffsetX(font.lineWidth[textId], flags);
        int drawY = y + ImageUtil.mirrorOffsetY(font.blockHeight, flags);
        g.setColor(colour);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The box is padded 3 px left and right and 2 px above and below, so a 40 px line gets a
        // 46 px box.
        g.fillRect(drawX - 3, drawY - 2, font.lineWidth[textId] + 6, font.blockHeight + 4);
    }

    // Draw the sound settings screen: title, a back-button label, and the SOUND ON / SOUND OFF toggle
    private static final void paintSoundMenu(Graphics g) {
        // titleItem is the main-menu row that opened this screen, so that row's label becomes the
        // title.
        font.drawLine(itemIds[titleItem], g, centerX, 4, 17);

        // Back-button label at the left
        font.drawLine(itemIds[6], g, 4, screenHeight - 4, 36);

        // Draw the sound label
        paintHighlight(g, itemIds[8], 0, centerX - 35, screenHeight / 2 - 3, 20);
        font.drawLine(itemIds[8], g, centerX - 35, screenHeight / 2 - 3, 20);

        // Show "SOUND ON" when sound is on, "SOUND OFF" when it is off
        if (SoundPlayer.isSoundOn()) {
            paintHighlight(g, itemIds[15], 0, centerX + 15, screenHeight / 2 - 3, 20);
            font.drawLine(itemIds[15], g, centerX + 15, screenHeight / 2 - 3, 20);

        } else {
            paintHighlight(g, itemIds[16], 0, centerX + 15, screenHeight / 2 - 3, 20);
            font.drawLine(itemIds[16], g, centerX + 15, screenHeight / 2 - 3, 20);
        }
    }

    // ── Text list ──────────────────────────────────────────────────────────
    // Draw the scrollable text list: 10 text lines per page, some of them centred
    private static final void paintHelp(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3684408);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Title and navigation labels
        font.drawLine(itemIds[titleItem], g, centerX, 4, 17);
        font.drawLine(itemIds[6], g, 4, screenHeight - 4, 36);
        font.drawLine(itemIds[7], g, screenWidth - 4, screenHeight - 4, 40);

        // There are ten rows per page, 15 px apart from y 25, and the entry index is row + 10 *
        // scrollPage. Left-aligned rows all start at (176 - maxLineWidth) / 2, the x that would
        // centre the widest line. On the last page, index 99 and beyond are skipped.
        for (int row = 0; row < 10; row++) {
            // Rows listed in selectionOffsets are drawn centred
            if (row + 10 * scrollPage == Layout.selectionOffsets[0]
                    || row + 10 * scrollPage == Layout.selectionOffsets[1]
                    || row + 10 * scrollPage == Layout.selectionOffsets[2] - 2
                    || row + 10 * scrollPage == Layout.selectionOffsets[3] - 2
                    || row + 10 * scrollPage == Layout.selectionOffsets[4] - 2
                    || row + 10 * scrollPage == Layout.selectionOffsets[5] - 2) {

                // Centred title-style text for special entries
                font.drawLine(itemValues[row + 10 * scrollPage], g,
                        centerX, 25 + 15 * row, 17);

            } else if (row + 10 * scrollPage < itemTotal) {
                // Normal left-aligned entry for all other rows
                font.drawLine(itemValues[row + 10 * scrollPage], g,
                        (screenWidth - font.maxLineWidth) / 2, 25 + 15 * row, 20);
            }
        }
    }

    // ── Info / Help screen ─────────────────────────────────────────────────
    // Draw the info screen: five text rows around the vertical centre
    private static final void paintInfoScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-1);

        // Title at the top
        font.drawLine(itemIds[titleItem], g, centerX, 4, 17);

        // Back-button label at the bottom left
        font.drawLine(itemIds[6], g, 4, screenHeight - 4, 36);

        // Draw five info lines centred at increasing vertical offsets around the centre
        paintHighlight(g, itemIds[9], 0, centerX, screenHeight / 2 - 40, 33);
        // Anchor 33 is HCENTER|BOTTOM.
        font.drawLine(itemIds[9], g, centerX, screenHeight / 2 - 40, 33);

        paintHighlight(g, itemIds[10], 0, centerX, screenHeight / 2 - 20, 33);
        font.drawLine(itemIds[10], g, centerX, screenHeight / 2 - 20, 33);

        paintHighlight(g, itemIds[11], 0, centerX, screenHeight / 2, 33);
        font.drawLine(itemIds[11], g, centerX, screenHeight / 2, 33);

        paintHighlight(g, itemIds[12], 0, centerX, screenHeight / 2 + 30, 33);
        font.drawLine(itemIds[12], g, centerX, screenHeight / 2 + 30, 33);

        paintHighlight(g, itemIds[13], 0, centerX, screenHeight / 2 + 50, 33);
        font.drawLine(itemIds[13], g, centerX, screenHeight / 2 + 50, 33);
    }

    // ── Score summary screen ───────────────────────────────────────────────
    // Build the summary token list by combining fixed text-IDs with score-tier text-IDs
    public static final void buildSummary() {
        // chosenCount first counts display rows, while tierSlots counts the two extra tokens
        // (score and separator) that each shown group adds.
        chosenCount = Layout.baseSlots;  

        byte tierSlots = 0;

        // Append tier-specific text-ID groups when scores exceed the low-score threshold
        if (GameCanvas.scoreA > 2) {
            chosenCount += Layout.firstGroupSize;
            tierSlots = 2;
        }

        if (GameCanvas.scoreB > 2) {
            chosenCount += Layout.secondGroupSize;
            tierSlots += 2;
        }

        if (GameCanvas.scoreC > 2) {
            chosenCount += Layout.thirdGroupSize;
            tierSlots += 2;
        }

        if (GameCanvas.scoreD > 5) {
            chosenCount += Layout.fourthGroupSize;
            tierSlots += 2;
        }

        if (GameCanvas.scoreA <= 2 && GameCanvas.scoreB <= 2
                && GameCanvas.scoreC <= 2 && GameCanvas.scoreD <= 5) {
            // All scores low — use the fallback ending with a separate 5-item block
            chosenCount += Layout.fallbackCount;
        } else {
            chosenCount += Layout.fallbackGroupSize;
        }

        // With all scores high there are 6+3+5+5+8+3 = 30 rows plus 8 tokens, so 38 entries. With
        // all scores low there are 6+5 = 11 entries.
        chosenItems = new int[chosenCount + tierSlots];

        // Compute total pages (ceiling division by 10)
        pageTotal = (byte) ((chosenCount / 10)  
                * 10 == chosenCount ? chosenCount / 10 : chosenCount / 10 + 1);

        // The page count above uses rows, because a score row shows three tokens on one line; 30
        // rows give 3 pages. From here on, chosenCount counts tokens.
        chosenCount += tierSlots;  

        // Walk itemPool and copy items into chosenItems with the same grouping logic
        byte poolIndex = Layout.baseSlots;
        // poolIndex is the write position in chosenItems and resultIndex the read position in
        // itemPool. Reading starts at 7 because slot 6 is the separator, which is copied only
        // after scores.
        byte resultIndex = (byte) (Layout.baseSlots + 1);  

        // Copy the first baseSlots items unconditionally
        for (int i = 0; i < Layout.baseSlots; i++) {
            chosenItems[i] = itemPool[i];
        }

        // Group A: if scoreA > 2, copy firstGroupSize items then negate last and append scoreA
        if (GameCanvas.scoreA > 2) {
            for (int i = 0; i < Layout.firstGroupSize; i++) {
                chosenItems[poolIndex] = itemPool[resultIndex];
                poolIndex++;
                resultIndex++;
            }
            // The marker is carried by the sign alone, so the last text ID of each group must be
            // non-zero.
            chosenItems[poolIndex - 1] = chosenItems[poolIndex - 1] * -1;  // negate last item to mark that a score follows
            chosenItems[poolIndex] = GameCanvas.scoreA;  // append the numeric score
            byte sepIndex = (byte) (poolIndex + 1);
            chosenItems[sepIndex] = itemPool[Layout.separatorIndex];  // append separator
            poolIndex = (byte) (sepIndex + 1);
        } else {
            // Skipping keeps resultIndex in step with the fixed itemPool layout whether or not the
            // group is shown.
            resultIndex += Layout.firstGroupSize;  // skip group A in the source pool
        }

        // Group B: same logic as Group A but for score B
        if (GameCanvas.scoreB > 2) {
            for (int i = 0; i < Layout.secondGroupSize; i++) {
                chosenItems[poolIndex] = itemPool[resultIndex];
                poolIndex++;
                resultIndex++;
            }
            chosenItems[poolIndex - 1] = chosenItems[poolIndex - 1] * -1;
            chosenItems[poolIndex] = GameCanvas.scoreB;
            byte sepIndex = (byte) (poolIndex + 1);
            chosenItems[sepIndex] = itemPool[Layout.separatorIndex];
            poolIndex = (byte) (sepIndex + 1);
        } else {
            resultIndex += Layout.secondGroupSize;
        }

        // Group C: same logic for score C
        if (GameCanvas.scoreC > 2) {
            for (int i = 0; i < Layout.thirdGroupSize; i++) {
                chosenItems[poolIndex] = itemPool[resultIndex];
                poolIndex++;
                resultIndex++;
            }
            chosenItems[poolIndex - 1] = chosenItems[poolIndex - 1] * -1;
            chosenItems[poolIndex] = GameCanvas.scoreC;
            byte sepIndex = (byte) (poolIndex + 1);
            chosenItems[sepIndex] = itemPool[Layout.separatorIndex];
            poolIndex = (byte) (sepIndex + 1);
        } else {
            resultIndex += Layout.thirdGroupSize;
        }

        // Group D: same logic for score D
        if (GameCanvas.scoreD > 5) {
            for (int i = 0; i < Layout.fourthGroupSize; i++) {
                chosenItems[poolIndex] = itemPool[resultIndex];
                poolIndex++;
                resultIndex++;
            }
            chosenItems[poolIndex - 1] = chosenItems[poolIndex - 1] * -1;
            chosenItems[poolIndex] = GameCanvas.scoreD;
            byte sepIndex = (byte) (poolIndex + 1);
            chosenItems[sepIndex] = itemPool[Layout.separatorIndex];
            poolIndex = (byte) (sepIndex + 1);
        } else {
            resultIndex += Layout.fourthGroupSize;
        }

        if (GameCanvas.scoreA <= 2 && GameCanvas.scoreB <= 2
                && GameCanvas.scoreC <= 2 && GameCanvas.scoreD <= 5) {
            // Fallback / all-low branch: copy fallbackCount items starting after the normal block
            byte fallbackStart = (byte) (resultIndex + Layout.fallbackGroupSize);
            // In this branch every group was skipped, so resultIndex is 28, and the low-score
            // block is read from 31 to 35, past the closing group.
            for (int i = 0; i < Layout.fallbackCount; i++) {
                chosenItems[poolIndex] = itemPool[fallbackStart];
                poolIndex++;
                fallbackStart++;
            }
        } else {
            // Normal branch: finish copying the remaining base items
            for (int i = 0; i < Layout.fallbackGroupSize; i++) {
                chosenItems[poolIndex] = itemPool[resultIndex];
                poolIndex++;
                resultIndex++;
            }
        }
    }

    // Draw the score summary screen: the chosenItems list displayed ten entries per page
    public static final void paintSummary(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3684408);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Navigation labels
        font.drawLine(itemIds[6], g, 4, screenHeight - 4, 36);

        if (pageTotal > 1) {
            // Show the next-page label only when there is more than one page
            font.drawLine(itemIds[7], g, screenWidth - 4, screenHeight - 4, 40);
        }

        // Rows before this page number 10 * pageIndex, but they hold more tokens, since each
        // negative entry brings two extra.
        int scanOffset = 0;  

        // Each score row takes two extra tokens; count them for all rows before the current page
        for (int i = 0; i < 10 * pageIndex; i++) {
            // i + scanOffset is the token index of row i, because scanOffset already counts the
            // extra tokens of earlier score rows.
            if (chosenItems[i + scanOffset] < 0) {
                scanOffset += 2;  
            }
        }

        // Draw up to 10 entries for the current page
        for (int i = 0; i < 10; i++) {
            // blankPair is matched by row number, so centring only happens on the first page.
            if (ImageUtil.containsByte((byte) (i + 10 * pageIndex),
                    Layout.blankPair)) {
                
                font.drawLine(chosenItems[i + scanOffset + 10 * pageIndex], g, centerX,
                        20 + 15 * i, 17);

            } else if (i + scanOffset + 10 * pageIndex < chosenCount) {

                if (chosenItems[i + scanOffset + 10 * pageIndex] < 0) {
                    // Three-token entry: a label, the numeric score, and a trailing text

                    font.drawLine(
                            chosenItems[i + scanOffset + 10 * pageIndex] * -1,
                            g, (screenWidth - font.maxLineWidth) / 2, 20 + 15 * i, 20);
                    // Label width tells us where to put the number
                    short labelWidth = font.lineWidth[chosenItems[i + scanOffset
                                + 10 * pageIndex] * -1];
                    // This steps past the label, so the same index expression now reads the score,
                    // and after the next increment the trailing text.
                    scanOffset++;  

                    // Line -1 draws nothing but moves the cursor to where the number goes
                    font.drawLine(-1, g, (screenWidth - font.maxLineWidth) / 2 + labelWidth + 5, 20 + 15 * i, 20);
                    font.drawNumber(g, chosenItems[i + scanOffset + 10 * pageIndex]);
                    scanOffset++;  

                    // Value text to the right of the number
                    font.drawLine(chosenItems[i + scanOffset + 10 * pageIndex],
                            g, (screenWidth - font.maxLineWidth) / 2 + labelWidth + 25, 20 + 15 * i, 20);

                } else {
                    // Single left-aligned item
                    font.drawLine(chosenItems[i + scanOffset + 10 * pageIndex], g,
                            (screenWidth - font.maxLineWidth) / 2, 20 + 15 * i, 20);
                }
            }
        }
    }

    // Menu navigation
    // Process a key event and advance or update the active screen state accordingly
    public static final void handleKey(int keyCode) {
        switch (keyCode) {
            case -7:  
                // Only page forward on the text list screen
                if (screenState == 2) {
                    // Paging wraps, so page 9 of the 10-page list is followed by page 0.
                    scrollPage++;
                    if (scrollPage == pageCount) {
                        scrollPage = 0;  // wrap back to the first page
                    }
                }
                break;
            case Canvas.KEY_NUM5:
            case -5:
                // On the text list and info screens, select does nothing.
                switch (screenState) {
                    case 0:
                        // Save the selected item so we can branch on it
                        titleItem = selectedIndex;
                        // Row 0 keeps the save flag and row 1 clears it before the same start;
                        // both unpause.
                        switch (titleItem) {
                            case 0:
                                GameCanvas.screenState = 2;
                                if (GameCanvas.paused) {
                                    GameCanvas.paused = !GameCanvas.paused;
                                }
                                break; 
                            case 1:
                                GameCanvas.saveExists = false;
                                GameCanvas.screenState = 2;
                                if (GameCanvas.paused) {
                                    GameCanvas.paused = !GameCanvas.paused;
                                }
                                break;    
                            case 2:
                                screenState = 1;   // open sound settings
                                break;
                            case 3:
                                // The list always opens at its first page.
                                scrollPage = 0;    
                                screenState = 2;   // open text list
                                break;
                            case 4:
                                screenState = 3;   // open info/help screen
                                break;
                            case 5:
                                GameCanvas.quitApp();
                                break;    // exit the MIDlet
                        }
                        break;
                    case 1:
                        SoundPlayer.toggleSound();
                        // A zero timestamp makes paintMenu restart the intro on the next frame,
                        // since more than 17 s have passed since 0.
                        GameCanvas.musicStartedAt = 0L;  
                        ImageUtil.saveSoundSetting();                   // persist the new preference
                        break;
                }
                break;
            case -6:
                // -6 selects on the main menu and goes back from every other screen.
                switch (screenState) {
                    case 0:
                        titleItem = selectedIndex;
                        switch (titleItem) {
                            case 0:
                                GameCanvas.screenState = 2;
                                if (GameCanvas.paused) {
                                    GameCanvas.paused = !GameCanvas.paused;
                                }
                                break; 
                            case 1:
                                GameCanvas.saveExists = false;
                                GameCanvas.screenState = 2;
                                if (GameCanvas.paused) {
                                    GameCanvas.paused = !GameCanvas.paused;
                                }
                                break;    
                            case 2:
                                screenState = 1;   // open sound settings
                                break;
                            case 3:
                                scrollPage = 0;    
                                screenState = 2;   // open text list
                                break;
                            case 4:
                                screenState = 3;   // open info/help screen
                                break;
                            case 5:
                                GameCanvas.quitApp();
                                break;    // exit the MIDlet
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        screenState = 0;  // return to the main menu
                        break;
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                switch (screenState) {
                    case 0:
                        selectedIndex++;
                        // Down stops at row 5 and does not wrap.
                        if (selectedIndex > 5) {
                            selectedIndex = 5;
                        }
                        break;
                }
                break;
            case Canvas.KEY_NUM2:
            case -1:
                switch (screenState) {
                    case 0:
                        // When a save exists, cursor can move to index 0
                        selectedIndex--;
                        if (GameCanvas.saveExists && selectedIndex < 0) {
                            selectedIndex = 0;
                        }

                        // Without a save, skip index 0 and keep the cursor at 1
                        if (!GameCanvas.saveExists && selectedIndex < 1) {
                            selectedIndex = 1;
                        }
                        break;
                }
                break;
        }
    }
}
