/*
 * Runs the menu, settings, level-select, text-panel, high-score and name-entry screens as a
 * singleton GameScreen, keeping all state in static fields. Behaviour is table-driven: menuData
 * holds six bytes per state (title text, two soft-key labels, next state on confirm, next state on
 * back, list menu to show), and enterState, update and paint2 each switch on the current state.
 * enterState builds and caches menu rows and their layout, update consumes keyDown flags and sets
 * nextState, and paint2 redraws only what a dirty flag or the pending full-redraw flag asks for.
 * Settings and high scores persist in two RMS record stores, each rewritten as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen2 extends GameScreen {

    private static GameScreen2 instance = null;
    /**
     * Line layout from layoutText for the scrolling text of states 5, 7, 8 and 9; fed to
     * updateScroll and drawTextPanel and dropped in leaveState.
     */
    private static int[] textLayout = null;
    /**
     * Per-state scratch array sized in enterState: three shorts for the high-score table (visible
     * rows, row height, first shown rank) and sixteen for name entry (cursor cell, last drawn
     * cursor, character set, grid geometry, typed length, blink counter).
     */
    private static short[] layout = null;
    /**
     * Name typed in state 2, at most six bytes; its length is layout[7].
     */
    private static byte[] typedChars = null;
    /**
     * Name-entry grid of rows times columns cells, where -1 marks an empty cell and the last cell
     * holds the '^' delete key.
     */
    private static byte[] letterGrid = null;

    /**
     * Per menu, byte pairs: the row label's text index, then at the odd slot the state a confirm
     * leads to (menus 0 and 1) or the text shown in state 5 (menu 3).
     */
    protected static byte[][] optionData = null;
    /**
     * For each settings row (difficulty, sound, vibration), the text indices of its values; index
     * 0 of the sound and vibration rows means enabled.
     */
    protected static byte[][] optionValues = null;
    protected static byte difficulty = 1;
    /**
     * Highest level index reachable in the level menu, which shows unlockedLevel + 1 rows; the
     * increments in this class stop at 6.
     */
    protected static byte unlockedLevel = 0;
    protected static byte selectedLevel = unlockedLevel;
    protected static byte playerType = -1;
    /**
     * 1 until case 6 of applySelection starts a game; while 1, case 7 unlocks nothing, and the
     * value also picks which main menu (0 or 1) state 0 shows.
     */
    protected static byte noProgress = 1;
    /**
     * Eleven cumulative boundaries into nameData: name k occupies nameOffsets[k] up to
     * nameOffsets[k + 1].
     */
    protected static short[] nameOffsets = new short[11];
    protected static short[] scores = new short[10];
    /**
     * 60 bytes, room for ten names of six bytes each.
     */
    protected static byte[] nameData = new byte[60];
    /**
     * Six bytes per state, indexed state * 6 + slot.
     */
    protected static byte[] menuData = null;
    /**
     * Place (0-9) the finished game earns in the table, or -1; set in state 8, used for the table
     * highlight and by saveHighScores.
     */
    protected static byte newRank = -1;
    /**
     * Seven persisted pairs; [i][1] is shown as level i's score in the level menu and [6][1] is
     * the value ranked against the table.
     */
    protected static short[][] statValues = new short[7][2];
    /**
     * Row texts per menu, built once in enterState as label/value pairs (even slot label, odd slot
     * value, null when absent); rebuilt only after being set back to null.
     */
    protected static byte[][][] cachedItems = new byte[5][][];
    /**
     * Eleven shorts per menu: [0] pairs per row, [1] selected row, [2] first visible row, [3] row
     * count, [4] row content height, [5] visible rows, [6] top y, [7] row pitch, [8] scroll-bar
     * flag, [9] highlight graphic, [10] dirty flag cleared by paint2.
     */
    protected static short[][] menuLayouts = new short[5][];

    public static final GameScreen getInstance() {
        return instance == null ? instance = new GameScreen2() : instance;
    }

    /**
     * Dispatches the action numbered by menuSelection. Case 2 saves settings before destroying the
     * app so they survive the exit.
     */
    protected final void applySelection() {
        switch (menuSelection) {
            case 0:
                loadSettings();
                break;
            case 1:
                saveSettings();
                break;
            case 2:
                saveSettings();
                Midlet.instance.destroyApp(false);
                break;
            case 3:
                saveHighScores();
                break;
            case 4:
                loadHighScores();
                break;
            case 5:
                // Text to lay out: the odd byte of the selected menu 3 row in state 5, text 23 in
                // state 9, 68 plus the level in state 7 (level 2 gives 70), otherwise 75 plus the
                // level.
                textLayout = layoutText(state == 5 ? optionData[3][(menuLayouts[3][1] << 1) + 1] : (state == 9 ? 23 : (state == 7 ? 68 + selectedLevel : 75 + selectedLevel)), contentBounds, 1, 4, true);
                break;
            case 6:
                // Starting a game marks progress and makes sure at least level 1 is unlocked.
                noProgress = 0;
                if (unlockedLevel == 0) {
                    unlockedLevel++;
                }
                saveSettings();
                break;
            case 7:
                if (noProgress == 0) {
                    // Unlocks the next level up to index 6 and drops the cached level menu so
                    // enterState rebuilds it with the extra row.
                    unlockedLevel += unlockedLevel < 6 ? 1 : 0;
                    cachedItems[4] = null;
                    saveSettings();
                }
                break;
            default:
                break;
        }
    }

    private static final byte[] copyBytes(short index) {
        return getTextChunk(index);
    }

    /**
     * Reads record 1 of SETTINGS in the order saveSettings writes it. A missing store leaves the
     * defaults; a failure part-way leaves the fields read so far updated and closes the store.
     */
    protected static final void loadSettings() {
        if (recordStoreExists("SETTINGS")) {
            RecordStore settingsStore = null;

            try {
                settingsStore = RecordStore.openRecordStore("SETTINGS", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingsStore.getRecord(1)));

                difficulty = dis.readByte();
                MapScene.difficulty = dis.readByte();
                unlockedLevel = dis.readByte();
                noProgress = dis.readByte();
                for (int index = 0; index < 7; ++index) {
                    for (int i = 0; i < 2; ++i) {
                        statValues[index][i] = dis.readShort();
                    }
                }
                setSoundEnabled(dis.readBoolean());
                setVibrationEnabled(dis.readBoolean());
                if (settingsStore != null) {
                    settingsStore.closeRecordStore();
                }
                return;
            } catch (Exception e) {
                try {
                    if (settingsStore != null) {
                        settingsStore.closeRecordStore();
                    }
                } catch (RecordStoreException e2) {
                }
            }
        }
    }

    /**
     * Deletes and recreates SETTINGS so the one record added gets ID 1, which loadSettings reads
     * back; any exception is swallowed after closing the store.
     */
    protected static final void saveSettings() {
        RecordStore settingsStore = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            deleteRecordStore("SETTINGS");
            settingsStore = RecordStore.openRecordStore("SETTINGS", true);

            // Field order must match loadSettings: four bytes, fourteen shorts, then two booleans.
            dos.writeByte(difficulty);
            dos.writeByte(MapScene.difficulty);
            dos.writeByte(unlockedLevel);
            dos.writeByte(noProgress);
            for (int index = 0; index < 7; ++index) {
                for (int i = 0; i < 2; ++i) {
                    dos.writeShort(statValues[index][i]);
                }
            }
            dos.writeBoolean(isSoundEnabled());
            dos.writeBoolean(isVibrationEnabled());
            settingsStore.addRecord(baos.toByteArray(), 0, baos.size());
            if (settingsStore != null) {
                settingsStore.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            try {
                if (settingsStore != null) {
                    settingsStore.closeRecordStore();
                }
            } catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Prepares the screen being entered: builds its list menu on first use, marks it for redraw,
     * then sets up the per-state layout.
     */
    protected final void enterState() {
        // State 0 shows menu 1 before any progress and menu 0 after; other states take the menu
        // from menuData slot 5, -1 meaning none.
        byte option = (byte) (state == 0 ? noProgress : menuData[5 + state * 6]);

        if (option != -1) {
            // build the menu rows and their layout the first time this menu is shown
            if (cachedItems[option] == null) {
                // The level menu (4) holds two label/value pairs per row, drawn as two stacked
                // lines; the others hold one. With unlockedLevel 2 it gets 4 * 3 = 12 entries,
                // three rows.
                final int columns = option == 4 ? 2 : 1;
                int count = option == 4 ? (columns << 1) * (unlockedLevel + 1) : optionData[option].length;
                cachedItems[option] = new byte[count][];
                // Only even slots get labels from optionData; odd slots stay null unless filled
                // below, which makes paint2 centre the label.
                for (int i = 0; i < count; i += 2) {
                    cachedItems[option][i] = copyBytes(optionData[option][i]);
                }
                switch (option) {
                    case 2:
                        // Value index 0 means enabled, so enabled sound shows optionValues[1][0].
                        cachedItems[option][3] = copyBytes(optionValues[1][1 - (isSoundEnabled() ? 1 : 0)]);
                        cachedItems[option][1] = copyBytes(optionValues[0][difficulty]);
                        cachedItems[option][5] = copyBytes(optionValues[2][1 - (isVibrationEnabled() ? 1 : 0)]);
                        break;
                    case 4:
                        // Per row i, slot 4i+1 gets a blank and slot 4i+3 the level's stored
                        // score; slots 4i and 4i+2 already hold labels.
                        for (int i = 0; i < count >> 2; ++i) {
                            cachedItems[option][(i << 2) + 3] = encodeText("" + statValues[i][1]);
                            cachedItems[option][(i << 2) + 1] = encodeText(" ");
                        }
                        break;
                    default:
                        break;
                }
                menuLayouts[option] = new short[11];
                menuLayouts[option][0] = (short) columns;
                menuLayouts[option][1] = 0;
                menuLayouts[option][2] = 0;
                // count is reused as the height of the content area.
                count = contentBounds[3] - contentBounds[1];
                // Example: one pair per row and a 12-pixel font give row height 12 and pitch 14;
                // with 120 pixels, 8 rows fit, so a 3-row menu shows whole, without scroll bar,
                // starting at top + 1 + (120 - 42) / 2 = top + 40.
                menuLayouts[option][3] = (short) (((cachedItems[option].length / menuLayouts[option][0]) >> 1));
                menuLayouts[option][4] = (short) ((menuLayouts[option][0] * fontHeightOf(0) + 3 * (menuLayouts[option][0] - 1)));
                menuLayouts[option][7] = (short) ((menuLayouts[option][4] + 2));
                menuLayouts[option][5] = (short) Math.min(count / menuLayouts[option][7], menuLayouts[option][3]);
                menuLayouts[option][6] = (short) ((contentBounds[1] + 1 + ((count - menuLayouts[option][7] * menuLayouts[option][5]) >> 1)));
                menuLayouts[option][8] = (short) (menuLayouts[option][5] < menuLayouts[option][3] ? 1 : 0);
                menuLayouts[option][9] = (short) (option == 2 ? 5 : (short) (menuLayouts[option][0] == 2 ? 6 : 4));
            }
            // Every entry forces a repaint even when the menu was cached.
            menuLayouts[option][10] = 1;
        }

        switch (state) {
            case 1:
                // Row height starts at font height + 2, the rows fitting in 138 pixels are capped
                // at 10, then rows are stretched to fill: a 14-pixel font gives 16, then 8 rows,
                // then 17 pixels each.
                layout = new short[3];
                layout[1] = (short) (fontHeightOf(0) + 2);
                layout[0] = (short) (Math.min(10, 138 / layout[1]));
                layout[1] = (short) (138 / layout[0]);
                // Scrolls so a new rank lands on the last visible row: with 8 rows and newRank 9,
                // the table starts at index 2.
                layout[2] = (short) ((newRank == -1 || (newRank - layout[0] + 1) < 0 ? 0 : (newRank - layout[0] + 1)));
                setupLayout((short) 41, (short) -1, (short) -1, (short) 4, (short) -1);
                break;
            case 2:
                layout = new short[16];
                layout[9] = (short) (fontHeightOf(0) + 2);
                layout[15] = 28;
                layout[10] = layout[9];
                layout[11] = (short) (fontHeightOf(0) + 4);
                // Columns: cells that fit across 132 pixels, minus two.
                layout[13] = (short) ((132 / layout[9] - 2));
                // Left x chosen so the column centres sit centred across the screen.
                layout[5] = (short) (((132 - layout[9] * (layout[13] - 1) - 4) >> 1));
                // Vertical gap: a third of what is left of 132 pixels after the input box and the
                // rows of text chunk 4.
                layout[14] = (short) ((132 - layout[11] - 2 - layout[10] * ((getTextChunk(4).length / layout[13]) + ((layout[13] - getTextChunk(4).length % layout[13] == 0 ? 1 : 0) + 1) - 1)) / 3);
                typedChars = new byte[6];
                // Blink counter starts at 10; update counts it toward zero.
                layout[8] = 10;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
                setupLayout((short) 41, (short) -1, (short) -1, (short) 5, (short) -1);
                break;
            default:
                break;
        }
    }

    protected final void leaveState() {
        // layout goes on every exit, so saveHighScores, which reads layout[7], must run before
        // state 2 is left. typedChars, letterGrid and newRank last until state 1 is left, which
        // lets the table highlight the new rank.
        textLayout = null;
        layout = null;
        if (state == 1) {
            typedChars = null;
            letterGrid = null;
            newRank = -1;
        }
    }

    /**
     * One tick of input: list-menu navigation first, then the state's own keys, then a generic
     * confirm/back transition unless a handler set nextState or cleared the keys.
     */
    protected final void update() {
        byte option = (byte) (state == 0 ? noProgress : menuData[5 + state * 6]);

        if (option != -1) {
            if (keyDown[4]) {
                // Up: the selection stops at 0, and the window scrolls up when the selection
                // passes above it.
                menuLayouts[option][2] = (short) Math.min(menuLayouts[option][2], menuLayouts[option][1] = (short) Math.max(menuLayouts[option][1] - 1, 0));
                keyDown[4] = false;
                menuLayouts[option][10] = 1;
            } else if (keyDown[10]) {
                // Down: the selection stops at the last row and the window follows it. With 3 of 5
                // rows visible, moving from row 2 (window 0) to row 3 shifts the window to 1.
                menuLayouts[option][2] = (short) Math.max(menuLayouts[option][2], (menuLayouts[option][1] = (short) Math.min(menuLayouts[option][1] + 1, menuLayouts[option][3] - 1)) - (menuLayouts[option][5] - 1));
                keyDown[10] = false;
                menuLayouts[option][10] = 1;
            } else if (keyDown[0] || keyDown[7]) {
                switch (option) {
                    case 0:
                    case 1:
                        // The odd slot of the selected row is the target state.
                        nextState = optionData[option][(menuLayouts[option][1] << 1) + 1];
                        break;
                    case 2:
                        // cycle the selected setting to its next value
                        short index = positiveMod((menuLayouts[2][1] == 1 ? 1 - (isSoundEnabled() ? 1 : 0) : (menuLayouts[2][1] == 2 ? 1 - (isVibrationEnabled() ? 1 : 0) : difficulty)) + 1, optionValues[menuLayouts[option][1]].length);

                        // Example: difficulty 1 with three values becomes 2 and later wraps to 0;
                        // sound on (index 0) becomes 1, which is off.
                        switch (menuLayouts[option][1]) {
                            case 0:
                                difficulty = (byte) index;
                                break;
                            case 1:
                                setSoundEnabled(index == 0);
                                break;
                            case 2:
                                setVibrationEnabled(index == 0);
                                vibrate();
                                break;
                            default:
                                break;
                        }
                        // Replaces the value text in the odd slot of the selected row's pair; keys
                        // are cleared so the generic transition does not leave the settings
                        // screen.
                        cachedItems[option][(menuLayouts[option][1] + 1) * (menuLayouts[option][0] << 1) - 1] = copyBytes(optionValues[menuLayouts[option][1]][index]);
                        keyDown[0] = keyDown[7] = false;
                        break;
                    case 4:
                        // Keys stay set, so the generic transition leaves through menuData's
                        // confirm target.
                        selectedLevel = (byte) menuLayouts[4][1];
                        break;
                    default:
                        break;
                }
                menuLayouts[option][10] = 1;
            }
        }

        switch (state) {
            case 0:
                // Choosing the entry that leads to state 7 from the main menu resets level
                // progress.
                if (nextState == 7) {
                    selectedLevel = 0;
                    unlockedLevel = 0;
                    noProgress = 1;
                }
                break;
            case 1:
                if (keyDown[0]) {
                    // Confirm deletes the whole table store; the next loadHighScores refills
                    // defaults because the store is missing.
                    deleteRecordStore("HIGHSCORES");
                    newRank = -1;
                    setupLayout((short) 41, (short) -1, (short) -1, (short) 3, (short) -1);
                    keyDown[0] = false;
                } else if (keyDown[4]) {
                    // First shown rank stays between 0 and 10 minus the visible rows.
                    layout[2] = (short) (layout[2] - (layout[2] > 0 ? 1 : 0));
                } else if (keyDown[10]) {
                    layout[2] = (short) (layout[2] + (10 - layout[2] > layout[0] ? 1 : 0));
                }
                if (keyDown[4] | keyDown[10]) {
                    keyDown[10] = keyDown[4] = false;
                    resetAll();
                }
                break;
            case 2:
                // cursor blink counter
                layout[8] += layout[8] < 0 ? 1 : -1;
                // Runs 10 down to 1, flips to -10 and runs up to -1: each phase lasts nine ticks,
                // and the sign tells paint2 whether to draw the caret.
                if (Math.abs(layout[8]) == 1) {
                    layout[8] = (short) (layout[8] > 0 ? -10 : 10);
                    requestRedraw();
                }
                if (keyDown[0] | keyDown[7]) {
                    // Confirm on '^' deletes the last byte, otherwise appends while fewer than six
                    // bytes are shown. Both check layout[6], the length paint2 last drew.
                    if (letterGrid[layout[0] + layout[1] * layout[13]] == encodeText("^")[0]) {
                        layout[7] = (short) (layout[7] - (layout[6] > 0 ? 1 : 0));
                    } else if (layout[6] < 6) {
                        typedChars[layout[7]++] = letterGrid[layout[0] + layout[1] * layout[13]];
                    }
                    keyDown[0] = keyDown[7] = false;
                } else if (keyDown[1]) {
                    setupLayout((short) 41, (short) -1, (short) -1, (short) 3, (short) -1);
                } else if (keyDown[14]) {
                    resetAll();
                    // Key 14 cycles among three character sets; paint2 rebuilds the grid for the
                    // new one.
                    layout[4] = (short) (++layout[4] % 3);
                    keyDown[14] = false;
                } else if (keyDown[4] | keyDown[6] | keyDown[8] | keyDown[10]) {
                    // move the cursor, wrapping around and skipping empty cells
                    do {
                        layout[0] = (short) (keyDown[6] ? (layout[0] > 0 ? layout[0] - 1 : layout[13] - 1) : (keyDown[8] ? (layout[0] < layout[13] - 1 ? layout[0] + 1 : 0) : layout[0]));
                        layout[1] = (short) (keyDown[4] ? (layout[1] > 0 ? layout[1] - 1 : layout[12] - 1) : (keyDown[10] ? (layout[1] < layout[12] - 1 ? layout[1] + 1 : 0) : layout[1]));
                    } while (letterGrid[layout[0] + layout[1] * layout[13]] == (byte) -1);
                    keyDown[10] = keyDown[8] = keyDown[6] = keyDown[4] = false;
                }
                break;
            case 5:
            case 7:
            case 9:
                updateScroll(textLayout);
                break;
            case 8:
                if (keyDown[0] | keyDown[7]) {
                    // Finishing any level but the last moves to the next and unlocks it if needed;
                    // the break skips the ranking.
                    if (selectedLevel < 6) {
                        ++selectedLevel;
                        unlockedLevel += unlockedLevel >= selectedLevel ? 0 : 1;
                        updateScroll(textLayout);
                        break;
                    }
                    newRank = -1;
                    // Scanning from 9 down leaves newRank at the lowest index whose score does not
                    // exceed the total. With scores 50, 40, 30 and a total of 35, newRank is 2; an
                    // equal old score ends up below the new one.
                    for (byte rank = 9; rank >= 0; rank--) {
                        if (scores[rank] <= statValues[6][1]) {
                            newRank = rank;
                        }
                    }
                    // A qualifying total goes to name entry (state 2), otherwise back to state 0.
                    nextState = newRank == -1 ? 0 : 2;
                }
                updateScroll(textLayout);
                break;
            default:
                break;
        }
        if (keyDown[0] | keyDown[7] | keyDown[1]) {
            // Falls back to menuData slot 3 for confirm or slot 4 for back; a nextState already
            // set wins.
            nextState = nextState == -1 ? menuData[(keyDown[1] ? 1 : 0) + 3 + state * 6] : nextState;
            keyDown[1] = keyDown[7] = keyDown[0] = false;
        }
    }

    /**
     * Repaints the header and soft keys only on a full redraw (pending), the list menu when dirty,
     * then the state's own parts, and finally clears pending.
     */
    protected final void paint2(Graphics g) {
        byte option;
        int xpos;

        if (pending) {
            setClipRect(g, screenBounds);
            g.setColor(4);
            g.fillRect(0, 0, 132, pending ? 176 : 25);
            if (state == 0) {
                drawSprite(g, 0, 66, 25, Graphics.BOTTOM | Graphics.HCENTER, screenBounds);
            } else {
                setClipRect(g, makeRect(0, 0, 132, 25 - glyphHeights[1]));
                g.setColor(16777213);
                g.fillRect(0, 0, 132, 176);
                drawSprite(g, 1, 0, 25, Graphics.BOTTOM | Graphics.LEFT, screenBounds);
                // Title: the selected menu 3 label in state 5, text 44 plus the level in state 7,
                // else menuData slot 0.
                drawTextSegment(g, 1, (state == 5 ? optionData[3][menuLayouts[3][1] << 1] : (state == 7 ? 44 + selectedLevel : menuData[state * 6])), 66, 12, Graphics.VCENTER | Graphics.HCENTER, screenBounds);
            }
            // Soft-key labels come from slots 1 and 2, drawn in the bottom corners.
            drawTextSegment(g, 0, menuData[1 + state * 6], 1, 175, Graphics.BOTTOM | Graphics.LEFT, screenBounds);
            drawTextSegment(g, 0, menuData[2 + state * 6], 131, 175, Graphics.BOTTOM | Graphics.RIGHT, screenBounds);
        }

        option = (byte) (state == 0 ? noProgress : menuData[5 + state * 6]);
        if (option != -1 && (menuLayouts[option][10] == 1 || pending)) {
            menuLayouts[option][10] = 0;
            setClipRect(g, contentBounds);
            g.setColor(4);
            g.fillRect(0, 0, 132, 176);
            // Highlight centred on the selected row: top + (selected - first visible) * pitch +
            // half the pitch - 1.
            drawComposite(g, menuLayouts[option][9], contentBounds[0] + contentBounds[2] >> 1, menuLayouts[option][6] + (menuLayouts[option][1] - menuLayouts[option][2]) * menuLayouts[option][7] + (menuLayouts[option][7] >> 1) - 1, 0, Graphics.VCENTER | Graphics.HCENTER, contentBounds);
            // Slot of the first visible row; each row spans pairs-per-row * 2 slots.
            xpos = menuLayouts[option][2] * (menuLayouts[option][0] << 1);
            for (int i = 0; i < menuLayouts[option][5]; ++i) {
                // Pairs in a row are stacked, each moving y down by the row height divided by the
                // pair count.
                for (int j = 0, ypos = menuLayouts[option][6] + i * menuLayouts[option][7]; j < menuLayouts[option][0]; ++j, ypos += menuLayouts[option][4] / menuLayouts[option][0]) {
                    if (cachedItems[option][xpos] != null) {
                        // The label is left-aligned when its pair has a value, centred otherwise.
                        drawEncodedText(g, 0, cachedItems[option][xpos], 0, cachedItems[option][xpos].length, cachedItems[option][xpos + 1] != null ? contentBounds[0] + 8 : contentBounds[2] + contentBounds[0] >> 1, ypos, cachedItems[option][xpos + 1] != null ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER, contentBounds);
                    }
                    if (cachedItems[option][xpos + 1] != null) {
                        // The value is right-aligned, 3 pixels further left when the scroll bar
                        // shows.
                        drawEncodedText(g, 0, cachedItems[option][xpos + 1], 0, cachedItems[option][xpos + 1].length, contentBounds[2] - 8 - (menuLayouts[option][8] == 1 ? 3 : 0), ypos, Graphics.TOP | Graphics.RIGHT, contentBounds);
                    }
                    xpos += 2;
                }
            }
            if (menuLayouts[option][8] == 1) {
                drawScrollBar(g, makeRect(contentBounds[2] - 2, contentBounds[1], contentBounds[2], contentBounds[3]), menuLayouts[option][3], 1, menuLayouts[option][1]);
            }
        }
        switch (state) {
            case 1:
                if (pending) {
                    for (int i = 0; i < layout[0]; ++i) {
                        // Rows are centred in the 138 pixels below the 25-pixel header; the right
                        // edge moves in 3 pixels when fewer than 10 rows show, leaving room for
                        // the scroll bar.
                        final int ypos = 25 + (138 - layout[0] * layout[1] >> 1) + (layout[1] >> 1) + i * layout[1],
                                rpos = 130 - (layout[0] < 10 ? 3 : 0);

                        // Highlights the row of the newly earned rank.
                        if (newRank == i + layout[2]) {
                            setClipRect(g, makeRect(0, ypos - (layout[1] >> 1), rpos, ypos + (layout[1] >> 1)));
                            g.setColor(16715523);
                            g.fillRect(0, 0, 132, 176);
                        }
                        drawString(g, 0, "" + (i + layout[2] + 1) + '.', 1, ypos, Graphics.VCENTER | Graphics.LEFT, screenBounds);
                        drawEncodedText(g, 0, nameData, nameOffsets[i + layout[2]],
                                        nameOffsets[i + 1 + layout[2]],
                                        (rpos - 1 >> 1) - fontHeightOf(0), ypos, Graphics.VCENTER | Graphics.HCENTER, screenBounds);
                        drawString(g, 0, "" + scores[i + layout[2]], rpos, ypos, Graphics.VCENTER | Graphics.RIGHT, screenBounds);
                    }
                    drawScrollBar(g, makeRect(129, 25, 131, 163), 10, layout[0], layout[2]);
                }
                break;
            case 2:
                if (pending) {
                    int textIndex = 0;

                    // Character sets 0, 1 and 2 use text chunks 4, 5 and 1.
                    if (layout[4] == 0) {
                        textIndex = 4;
                    } else if (layout[4] == 1) {
                        textIndex = 5;
                    } else if (layout[4] == 2) {
                        textIndex = 1;
                    }
                    byte[] text = getTextChunk(textIndex);
                    // Rows work out to length / columns + 1, leaving at least one cell after the
                    // text for '^'. Example: 26 characters in 8 columns give 4 rows and 32 cells,
                    // with cells 26-30 empty (-1) and cell 31 the delete key.
                    layout[12] = (short) (text.length / layout[13] + ((layout[13] - text.length % layout[13] == 0 ? 1 : 0) + 1));
                    letterGrid = new byte[(layout[12] * layout[13])];
                    System.arraycopy(text, 0, letterGrid, 0, text.length);
                    for (int i = text.length; i < letterGrid.length; letterGrid[i++] = -1)
                        ;
                    // the last cell holds the '^' backspace key
                    System.arraycopy(encodeText("^"), 0, letterGrid, letterGrid.length - 1, 1);
                    int index = 0;
                    // The first grid row sits below the input box and two gaps, shifted by the
                    // 28-pixel top margin.
                    int ypos = layout[11] + 2 + 2 * layout[14] + layout[15];

                    for (int row = 0; row < layout[12]; ++row) {
                        for (int col = 0; col < layout[13]; ) {
                            // index++ supplies this cell's start and index the position just past
                            // it, so each call draws one cell.
                            drawEncodedText(g, 0, letterGrid, index++, index, layout[5] + layout[9] * col++ + 1, ypos, Graphics.VCENTER | Graphics.HCENTER, screenBounds);
                        }
                        ypos += layout[10];
                    }
                    // After a character-set switch the cursor may point past the grid or at an
                    // empty cell, so it goes back to the first cell.
                    index = layout[0] + layout[1] * layout[13];
                    if (index >= layout[12] * layout[13] || letterGrid[index] == -1) {
                        layout[0] = layout[1] = 0;
                    }
                }
                // The input box is redrawn only when the typed length changed since the last draw;
                // layout[6] then records the new length.
                if (layout[7] != layout[6] || pending) {
                    layout[6] = layout[7];
                    setClipRect(g, screenBounds);
                    g.setColor(4);
                    g.fillRect(layout[5] - (layout[9] >> 1) - 1,
                               layout[14] - 1 + layout[15],
                               layout[9] * layout[13] + 2,
                               layout[11] + 2);
                    g.setColor(4);
                    g.fillRect(layout[5] - (layout[9] >> 1),
                               layout[14] + layout[15],
                               layout[9] * layout[13],
                               layout[11]);
                    if (layout[7] != 0) {
                        drawEncodedText(g, 0, typedChars, 0, layout[7], 66, layout[14] + (layout[11] >> 1) + layout[15], Graphics.VCENTER | Graphics.HCENTER, screenBounds);
                    }
                }
                setClipRect(g, screenBounds);
                g.setColor(layout[8] <= 0 ? 4 : 16777213);
                // The caret sits just right of the text centred at x 66: half its width past the
                // centre, plus one.
                xpos = (short) (66 + (measureText(0, typedChars, 0, layout[7]) >> 1) + 1);
                g.drawLine(xpos, layout[14] + layout[11] - 2 + layout[15], xpos, layout[14] + 2 + layout[15]);
                // When the cursor moved, the old box at layout[2] and layout[3] is drawn over in
                // the background colour, the new one is drawn, and its cell is remembered.
                if ((layout[2] != layout[0] | layout[3] != layout[1]) | pending) {
                    g.setColor(4);
                    g.drawRoundRect(layout[5] + layout[2] * layout[9] - (layout[9] >> 1), (layout[14] << 1) + (layout[11] + 2) + layout[3] * layout[10] - (layout[10] >> 1) + layout[15], layout[9], layout[10], 3, 3);
                    g.setColor(16777213);
                    g.drawRoundRect(layout[5] + layout[0] * layout[9] - (layout[9] >> 1), (layout[14] << 1) + (layout[11] + 2) + layout[1] * layout[10] - (layout[10] >> 1) + layout[15], layout[9], layout[10], 3, 3);
                    layout[2] = layout[0];
                    layout[3] = layout[1];
                }
                break;
            case 5:
            case 7:
            case 8:
            case 9:
                drawTextPanel(g, textLayout);
                break;
            default:
                break;
        }
        pending = false;
    }

    /**
     * Loads the table from record 1 of HIGHSCORES, or fills defaults when the store is missing.
     * Each of the ten entries is stored as its name's end offset, the name bytes, then the score,
     * with nameOffsets[0] fixed at 0. A failure closes the store and leaves the arrays partly
     * updated.
     */
    protected static final void loadHighScores() {
        checkHighscores:
        {
            if (!recordStoreExists("HIGHSCORES")) {
                resetHighScores();
                break checkHighscores;
            }
            RecordStore highscoreStore = null;

            try {
                highscoreStore = RecordStore.openRecordStore("HIGHSCORES", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(highscoreStore.getRecord(1)));

                nameOffsets[0] = 0;
                for (byte i = 0; i < 10; ++i) {
                    nameOffsets[i + 1] = dis.readShort();
                    dis.read(nameData, nameOffsets[i], nameOffsets[i + 1] - nameOffsets[i]);
                    scores[i] = dis.readShort();
                }
                if (highscoreStore != null) {
                    highscoreStore.closeRecordStore();
                }
                return;
            } catch (Exception e) {
                try {
                    if (highscoreStore != null) {
                        highscoreStore.closeRecordStore();
                    }
                } catch (RecordStoreException e2) {
                }
            }
        }
    }

    /**
     * Rewrites HIGHSCORES as one record, inserting the pending entry first when newRank is set.
     * The insert reads layout[7] and typedChars, so the name-entry layout must still be present;
     * any exception is swallowed after closing the store.
     */
    private static final void saveHighScores() {
        if (!recordStoreExists("HIGHSCORES")) {
            resetHighScores();
        }
        RecordStore highscoreStore = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            deleteRecordStore("HIGHSCORES");
            highscoreStore = RecordStore.openRecordStore("HIGHSCORES", true);

            if (newRank != -1) {
                // shift the lower entries down and insert the typed name at the new rank
                for (int i = 10; i > newRank; --i) {
                    // Offsets after the new rank move by the typed length and scores shift down
                    // one place, dropping the tenth; the new score lands at newRank.
                    nameOffsets[i] = (short) (nameOffsets[i - 1] + layout[7]);
                    scores[i - 1] = i > newRank + 1 ? scores[i - 2] : statValues[6][1];
                }
                // Example: 3-byte names, newRank 2, 5 typed bytes. Offsets 3-10 become 11-32, the
                // 21 bytes of old names 2-8 move from 6 to 11, the new name fills 6-10, and old
                // name 9 is dropped.
                System.arraycopy(nameData, nameOffsets[newRank], nameData, nameOffsets[newRank + 1], nameOffsets[10] - nameOffsets[newRank + 1]);
                System.arraycopy(typedChars, 0, nameData, nameOffsets[newRank], layout[7]);
            }
            for (byte i = 0; i < 10; ++i) {
                // Format per entry: end offset, name bytes, score, matching loadHighScores.
                dos.writeShort(nameOffsets[i + 1]);
                dos.write(nameData, nameOffsets[i], nameOffsets[i + 1] - nameOffsets[i]);
                dos.writeShort(scores[i]);
            }
            highscoreStore.addRecord(baos.toByteArray(), 0, baos.size());
            if (highscoreStore != null) {
                highscoreStore.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            try {
                if (highscoreStore != null) {
                    highscoreStore.closeRecordStore();
                }
            } catch (RecordStoreException e2) {
            }
        }
    }

    /**
     * Fills the table with ten copies of text chunk 37 and zero scores, each offset advancing by
     * that text's length.
     */
    private static final void resetHighScores() {
        final byte[] defaultName = getTextChunk(37);
        final int nameLength = defaultName.length;

        nameOffsets[0] = 0;
        nameData[0] = 0;
        for (byte i = 0; i < 10; ++i) {
            for (int j = 0; j < nameLength; ++j) {
                nameData[i * nameLength + j] = defaultName[j];
            }
            nameOffsets[i + 1] = (short) (nameOffsets[i] + nameLength);
            scores[i] = 0;
        }
        // Keeps newRank only when no HIGHSCORES store exists. Both callers call this only in that
        // case, so a pending rank survives into saveHighScores.
        newRank = recordStoreExists("HIGHSCORES") ? -1 : newRank;
    }
}
