/*
 * Runs a turn-based city game as a state machine held in the inherited state and timer fields.
 * paint() draws the current state each frame and moves timed steps forward, and keyPressed()
 * changes state and game data, then always ends in changeState. Turns visit cities in order
 * through cityIndex. changeState wraps past the last city, rotates the three phases kept in
 * nextState, adds harvest and income, and hands each city either to the player's phase menu or to
 * the automatic turn in state 14. Generals and cities are loaded from resources by enter() or
 * loadGame(), and the byte arrays generalList, candidates and generalIds hold indexes into
 * generals.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Extends Screen, from which state, timer, screenWidth and screenHeight are inherited. In most
 * states timer counts frames since the last state change, and many screens switch state when it
 * passes a threshold.
 */
public final class CityScreen extends Screen {

    /**
     * Every general read from /res/0.gen. Entries of generalList, candidates and generalIds are
     * used directly as indexes into this array.
     */
    public ItemData[] generals;
    /**
     * Line-up of the current battle, drawn by drawStatusBar in states 5 to 7. Filled from the
     * picks made in state 4, or by startDefence with at most five entries.
     */
    public byte[] generalIds;
    /**
     * Working gold and food of the trade screen. They are copied from the city on entering state
     * 13 and written back only when the trade is confirmed, so backing out leaves the city
     * unchanged.
     */
    public int gold, food;
    /**
     * Gold moved so far on the transfer screen. The back key in state 34 uses it to return exactly
     * that amount to the source city.
     */
    public int transferAmount;
    /**
     * pendingCost and pendingWarn show a notice over the phase menu for 7 frames. pendingAlert
     * shows message on the map-choice states, showingEvent runs the event in state 23, confirmed
     * marks a resolved automatic attack in state 37, and showList draws the hidden list in state
     * 24.
     */
    public boolean pendingCost, pendingAlert, pendingWarn, confirmed, showingEvent, showList;
    /**
     * Year drawn before the phase caption. changeState adds one each time phase 2 ends.
     */
    public short year;
    /**
     * Faction value compared with each city's owner and each general's faction. Set on faction
     * choice from column 3 of a factions row, or read from a save.
     */
    public byte playerFaction;
    /**
     * 1-based number of the city chosen for an attack, recruit, transfer or info view. It is read
     * as cities[targetCity - 1] and compared with a general's city.
     */
    public byte targetCity;
    /**
     * Current phase, 0, 1 or 2. It is also the state most screens return to when they finish or
     * are cancelled.
     */
    public byte nextState;
    /**
     * 1-based index of the city whose turn it is. It is 0 only before the faction is chosen, which
     * is why paint skips clampCity in state 8.
     */
    public byte cityIndex;
    /**
     * Phase name from getPhaseName, drawn after the year. exit clears it and enter sets it again.
     */
    public String caption;
    public String message;
    /**
     * All cities, indexed by city number minus 1.
     */
    public SaveRecord[] cities;
    /**
     * Strength label for the city info screen, computed by getStrengthText when a city is chosen
     * on the overview map.
     */
    public String strengthText;
    /**
     * One row per faction. Column 0 is drawn as its name, column 3 parses to the owner value used
     * in cities and generals, and column 5 parses as the hex colour of its cities.
     */
    public String[][] factions;
    /**
     * When set, the next enter() skips ensureLoaded once and clears the flag. The system menu sets
     * it on the menu scene after loadGame has filled that scene.
     */
    public boolean needsReload;
    private GameCanvas game;
    /**
     * Row cursor. Its meaning depends on the state: faction row, list entry, index into
     * targetList, system menu item, or confirm button.
     */
    private byte selected;
    /**
     * Cursor over the bottom buttons, bounded by maxIndex in list states. It also holds the chosen
     * candidate in states 29 and 30, and counts presses of key 4 in state 24.
     */
    private byte subIndex;
    /**
     * Prestige per faction, indexed by owner value, and saved and loaded as bytes in index order.
     */
    private byte[] prestige;
    /**
     * Sum of template values of the affiliated generals in the city last passed to
     * loadGeneralsFor.
     */
    private int totalPower;
    /**
     * Latch for the ending. Once buildEndingText returns text, every later paint stays in state
     * 38.
     */
    private boolean initialized;
    /**
     * Count of generals with a faction in the city last passed to loadGeneralsFor. It also sizes
     * generalList and picked.
     */
    private int generalsHere;
    /**
     * Ids of those generals, in the order they appear in generals.
     */
    private byte[] generalList;
    /**
     * Cities the cursor steps through in the map-choice states: neighbours found by findTargets,
     * or every city number on the overview map.
     */
    private byte[] targetList;
    /**
     * Generals found by loadCandidates in targetCity. A search that finds none leaves the old
     * array, except on the overview map, which sets it to null.
     */
    private byte[] candidates;
    private int candidateCount;
    /**
     * Number of picks copied into generalIds. It bounds the row cursor in state 5.
     */
    private int selectedCount;
    /**
     * Result of the last agriculture, commerce, training or prestige action, shown in its result
     * box.
     */
    private int amount;
    /**
     * Pick marks parallel to generalList. loadGeneralsFor recreates the array, so every reload
     * clears the picks.
     */
    private boolean[] picked;
    /**
     * Highest subIndex for the current button row, taken from the button array length minus 1.
     */
    private byte maxIndex;
    /**
     * Index into generals of the general trained in states 16 and 17.
     */
    private byte generalIndex;
    /**
     * Trade direction applied every frame in state 13: 0 moves gold to food, 1 moves food to gold,
     * 2 is idle.
     */
    private byte direction;
    /**
     * Transfer direction applied every frame in state 34: 1 moves gold to the target, 0 moves it
     * back, 2 is idle.
     */
    private byte sliderDir;
    /**
     * Actions left for the current city. One order icon is drawn per turn, and at 0 or below paint
     * moves on to the next city.
     */
    public int turns;
    /**
     * Arrow sprite sheet for the trade and transfer screens. It is loaded on first use and dropped
     * by exit.
     */
    public Image arrowImage = null;

    /**
     * Starts on faction choice (state 8) with cityIndex 0; the first confirm raises it to 1.
     * prestige is a per-faction copy of StringTable.startPrestige, so in-game changes
     * leave the table alone.
     */
    public CityScreen(GameCanvas gameCanvas) {
        game = gameCanvas;
        // The faction cursor starts on the middle row, which drawIntro and keyPressed map to
        // factions row 0.
        selected = 1;
        nextState = 0;
        year = 1119;
        state = 8;
        cityIndex = 0;
        factions = game.gameData.factions;
        prestige = new byte[StringTable.startPrestige.length];

        for (int i = 0; i < prestige.length; i++) {
            prestige[i] = StringTable.startPrestige[i];
        }

    }

    /**
     * Draws one frame for the current state and moves the timed steps forward, since timer
     * advances only while painting. Several states change state or the current city from inside
     * paint, so a frame can end early with return.
     */
    public final void paint() {
        // State 8 is skipped because cityIndex is still 0 there and clampCity reads
        // cities[cityIndex - 1].
        if (state != 8) {
            clampCity();
            game.drawImageClipped(0, 0, game.mainScene.mainImage.getWidth(), game.mainScene.mainImage.getHeight(), 0, 0, game.mainScene.mainImage);
        }

        // buildEndingText is non-null only when the player owns no city or exactly 14 cities. From
        // then on every frame forces the ending screen, state 38.
        if (!initialized) {
            if (this.buildEndingText() != null) {
                initialized = true;
                state = 38;
            }
        } else {
            state = 38;
        }

        // Each case draws one state. States that finish on a timer set state themselves or pass
        // the turn to the next city.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 23:
                // A city with no turns left hands over to the next. Raising cityIndex past the
                // last city lets changeState wrap to 1 and close the phase.
                if (turns <= 0) {
                    timer = 0;
                    changeState(++cityIndex, false, 0);
                    return;
                }

                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // States 0 to 2 show the city's numbers in a side panel. State 23 shows a tiled
                // backdrop with an event picture instead.
                if (state != 23) {
                    drawPanel(0, 16, 80, 132);
                    game.graphics.drawString(game.gameData.names3[10] + cities[cityIndex - 1].name + game.gameData.names3[11], 16, 19, 0);
                    game.graphics.drawString(game.gameData.names3[4] + cities[cityIndex - 1].offset, 5, 34, 0);
                    game.graphics.drawString(game.gameData.names3[5] + cities[cityIndex - 1].agriculture, 5, 48, 0);
                    game.graphics.drawString(game.gameData.names3[6] + cities[cityIndex - 1].commerce, 5, 62, 0);
                    game.graphics.drawString(game.gameData.names3[41] + totalPower, 5, 76, 0);
                    game.graphics.drawString(game.gameData.names3[7] + generalsHere, 5, 90, 0);
                    game.graphics.drawString(game.gameData.names3[8] + cities[cityIndex - 1].gold, 5, 104, 0);
                    game.graphics.drawString(game.gameData.names3[9] + cities[cityIndex - 1].food, 5, 118, 0);
                    // One order icon per remaining turn, 7 pixels apart. With 3 turns they sit at
                    // x 5, 12 and 19.
                    for (int l = 0; l < turns; l++) {
                        game.drawImageClipped(5 + l * 7, 132, game.mainScene.orderImage.getWidth(), game.mainScene.orderImage.getHeight(), 0, 0, game.mainScene.orderImage);
                    }
                } else {
                    drawTiledBackground(0, 0, screenWidth, screenHeight);
                    game.drawImageClipped(screenWidth / 2 - game.mainScene.interior6Image.getWidth() / 2, screenHeight / 2 - game.mainScene.interior6Image.getHeight() - 15, game.mainScene.interior6Image.getWidth(), game.mainScene.interior6Image.getHeight(), 0, 0, game.mainScene.interior6Image);
                }

                if (state == 0) {
                    drawButtons(game.gameData.phase0Menu);
                } else if (state == 1) {
                    drawButtons(game.gameData.phase1Menu);
                } else if (state == 2) {
                    drawButtons(game.gameData.phase2Menu);
                }

                // Both notices use the shared timer. Each shows for about 6 frames after the key
                // that raised it reset timer, then clears itself and resets timer.
                if (pendingCost) {
                    timer++;
                    if (timer < 7) {
                        drawTitle(game.gameData.notices[0], false);
                    } else {
                        pendingCost = false;
                        timer = 0;
                    }
                }

                if (pendingWarn) {
                    timer++;
                    if (timer < 7) {
                        drawTitle(game.gameData.notices[1], false);
                    } else {
                        pendingWarn = false;
                        timer = 0;
                    }
                }

                // The event runs for about 11 frames: a blinking header while timer is below 7,
                // then the result text up to 11. After that one turn is spent and play returns to
                // the phase menu.
                if (state == 23 && showingEvent) {
                    timer++;
                    if (timer < 7) {
                        drawTitle(game.gameData.names3[12], true);
                    } else if (timer < 12) {
                        drawTitle(message, false);
                    } else {
                        showingEvent = false;
                        turns--;
                        timer = 0;
                        state = nextState;
                    }
                }
                break;
            case 4:
                // The prompt covers the attack-force list only for its first 7 frames.
                if (timer < 7) {
                    drawTitle(game.gameData.names3[19], true);
                }

                drawGeneralList(generalList, game.gameData.pickButtons, true);
                timer++;
                break;
            case 5:
            case 6:
            case 7:
                // The battle set-up screens; drawStatusBar advances timer itself.
                drawStatusBar();
                break;
            case 8:
                drawIntro();
                // The clip is reset to a fixed 176 by 208 area before the soft-key labels are
                // drawn.
                game.graphics.setClip(0, 0, 176, 208);
                game.graphics.setFont(game.smallFont);
                // Each corner box is as wide as the left label followed by one more character, so
                // both labels get some margin.
                int leftBtnW = game.smallFont.stringWidth("\u786e\u8ba46");
                int btnH = game.smallFont.getHeight() + 4;
                int leftBtnY = screenHeight - btnH;
                game.graphics.setColor(0x0);
                game.graphics.fillRect(0, leftBtnY, leftBtnW, btnH);
                game.graphics.fillRect(screenWidth - leftBtnW, leftBtnY, leftBtnW, btnH);
                game.graphics.setColor(0xffffff);
                game.graphics.drawString("\u786e\u8ba4", 3, leftBtnY + 2, 20);
                game.graphics.drawString("\u8fd4\u56de", (screenWidth - leftBtnW) + 3 + 2, leftBtnY + 2, 20);
                break;
            case 9:
            case 10:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // Agriculture screen. drawListScreen shows state 10's result box and then returns
                // to nextState.
                drawListScreen(game.gameData.agricultureText, cities[cityIndex - 1].name + game.gameData.agricultureResult + amount, 10, game.mainScene.interior3Image);
                break;
            case 11:
            case 12:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                drawListScreen(game.gameData.commerceText, cities[cityIndex - 1].name + game.gameData.commerceResult + amount, 12, game.mainScene.interior7Image);
                break;
            case 13:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // adjustTrade runs before drawing, so each frame with a direction held moves one
                // step of 10 gold for 100 food.
                adjustTrade();
                drawTradeScreen();
                break;
            case 14:
            case 39:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                drawCities();
                // For the first 4 frames only a banner shows: the city name in state 14, or the
                // join message in state 39.
                if (timer < 5) {
                    if (state == 39) {
                        game.drawBox(message, 0, screenHeight - 15, screenWidth, 15);
                    } else {
                        game.drawBox(cities[cityIndex - 1].name + game.gameData.names3[13], 0, screenHeight - 15, screenWidth, 15);
                    }
                    break;
                }
                // Only state 14 runs the automatic turn. State 39 has already shown its message
                // and goes straight to the next city.
                if (state == 14) {
                    message = assignGeneral();
                    if (message != null) {
                        timer = 0;
                        state = 39;
                        return;
                    }
                    // Automatic attacks are considered only in phase 1.
                    if (nextState == 1) {
                        if (decideAttack()) {
                            timer = 0;
                            state = 37;
                            return;
                        }
                    }
                }
                // Nothing happened, so the turn passes to the next city.
                changeState((byte) (cityIndex + 1), false, 0);
                return;
            case 15:
            case 24:
            case 27:
            case 32:
                String s2 = "";
                // Each map-choice state has its own prompt, which drawDialogBox wraps into the
                // bottom bar.
                if (state == 15) {
                    s2 = game.gameData.names3[14];
                } else if (state == 24) {
                    s2 = game.gameData.names3[16];
                } else if (state == 27) {
                    s2 = game.gameData.names3[17];
                } else if (state == 32) {
                    s2 = game.gameData.names3[18];
                }
                drawDialogBox(s2);
                // An alert raised by a choice, such as a city taken without battle or nobody to
                // recruit, shows for 7 frames and then play returns to the phase menu.
                if (pendingAlert) {
                    if (timer < 7) {
                        drawTitle(message, false);
                    } else {
                        pendingAlert = false;
                        timer = 0;
                        state = nextState;
                    }
                }
                if (showList) {
                    for (int i1 = 0; i1 < game.gameData.hiddenList.length; i1++) {
                        game.graphics.drawString(game.gameData.hiddenList[i1], 10, 10 + i1 * 14, 0);
                    }

                }
                timer++;
                break;
            case 16:
            case 17:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // The training result names the general chosen in state 31.
                drawListScreen(game.gameData.trainText, generals[generalIndex].label + game.gameData.trainResult + amount, 17, game.mainScene.interior9Image);
                break;
            case 18:
            case 19:
            case 20:
            default:
                break;
            case 21:
            case 22:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // The prestige result shows only the amount gained.
                drawListScreen(game.gameData.prestigeText, game.gameData.prestigeResult + amount, 22, game.mainScene.interior2Image);
                break;
            case 25:
                drawGeneralList(candidates, game.gameData.infoButtons, false);
                timer++;
                break;
            case 26:
                drawCityInfo();
                break;
            case 28:
                drawGeneralList(candidates, game.gameData.chooseButtons, false);
                timer++;
                break;
            case 29:
            case 30:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                // message was built when the recruit was confirmed and says whether the general
                // joined.
                drawListScreen(game.gameData.recruitText, message, 30, game.mainScene.interior4Image);
                break;
            case 31:
                drawGeneralList(generalList, game.gameData.chooseButtons, false);
                if (timer < 7) {
                    drawTitle(game.gameData.trainPrompt, true);
                }
                timer++;
                break;
            case 33:
                // Transfer pick list. Picked generals move to the target together with the gold.
                drawGeneralList(generalList, game.gameData.pickButtons, true);
                timer++;
                break;
            case 34:
                // transferGold runs first, so a held direction moves 10 gold per frame.
                transferGold();
                drawTransferScreen();
                timer++;
                break;
            case 35:
                timer++;
                // System menu panel at the right edge with 15 pixels per item. The arrow follows
                // selected.
                game.drawRoundButton(null, screenWidth - 58, -10, 68, game.gameData.systemMenu.length * 15 + 14, 16, 4);
                game.drawImageClipped(screenWidth - 56, 4 + 15 * selected, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
                for (int j1 = 0; j1 < game.gameData.systemMenu.length; j1++) {
                    game.graphics.drawString(game.gameData.systemMenu[j1], screenWidth - 50, 2 + 15 * j1, 0);
                }

                break;
            case 36:
                timer++;
                // Progress bar after saving: 20 frames, then back to the phase menu.
                if (timer < 21) {
                    drawProgress(timer, 20);
                } else {
                    timer = 0;
                    state = nextState;
                }
                break;
            case 37:
                timer++;
                game.drawRoundButton(year + caption, 1, 0, 90, 15, 16, 4);
                drawCities();

                // Until a key resolves the attack, the banner names targetList[0], the player city
                // found by decideAttack. After that the result shows for 7 frames and play goes back
                // to state 14.
                if (!confirmed) {
                    drawTitle(game.gameData.names3[42] + cities[targetList[0] - 1].name + game.gameData.names3[43], true);
                    game.drawBox(game.gameData.names3[44], 1, screenHeight - 15, screenWidth, 15);
                } else if (timer < 7) {
                    // targetCity was set to the attacked player city in decideAttack.
                    drawTitle(cities[targetCity - 1].name + " " + game.gameData.texts[17], true);
                } else {
                    confirmed = false;
                    timer = 0;
                    state = 14;
                }
                break;
            case 38:
                timer++;
                // The ending text is rebuilt every frame from the current ownership and year.
                drawMessage(buildEndingText());
                break;
        }
    }

    /**
     * Draws the ending text: its first 11 characters as a heading, then the rest in lines of 8
     * characters. Text shorter than 11 characters makes substring throw. Example: 27 characters
     * leave 16, drawn as characters 0 to 7 and 8 to 15, plus an empty third line because the loop
     * runs length / 8 + 1 times.
     */
    private void drawMessage(String s) {
        game.drawBox(null, 0, 0, screenWidth, screenHeight);
        game.graphics.setColor(0xffffff);
        game.graphics.drawString(s.substring(0, 11), 60, 30, 0);
        s = s.substring(11);
        for (int i = 0; i < s.length() / 8 + 1; i++) {
            int j = i * 8 + 8;
            if (j > s.length()) {
                j = s.length();
            }
            game.graphics.drawString(s.substring(i * 8, j), 48, 44 + i * 14, 0);

        }

        // The continue prompt blinks off for 3 of every 30 frames, when timer / 3 is a multiple of
        // 10.
        if (timer / 3 % 10 != 0) {
            game.drawBox(game.gameData.names3[45], 1, screenHeight - 15, screenWidth, 15);
        }
    }

    /**
     * Returns the defeat text when the player owns no city, the other ending text when it owns
     * exactly 14, and null otherwise. Both texts share the year, faction name and leader name, and
     * differ only in the last entry, names3[52] or names3[51].
     */
    private String buildEndingText() {
        String s = null;
        int i = 0;
        // Counts the cities the player's faction owns.
        for (int j = 0; j < cities.length; j++) {
            if (cities[j].owner == playerFaction) {
                i++;
            }
        }

        if (i == 0) {
            s = game.gameData.names3[48] + year + game.gameData.names3[3] + game.gameData.names3[49] + factions[playerFaction][0] + game.gameData.names3[50] + game.gameData.leaders[playerFaction] + game.gameData.names3[52];
        } else if (i == 14) {
            s = game.gameData.names3[48] + year + game.gameData.names3[3] + game.gameData.names3[49] + factions[playerFaction][0] + game.gameData.names3[50] + game.gameData.leaders[playerFaction] + game.gameData.names3[51];
        }
        return s;
    }

    /**
     * Keeps the current city's numbers in range before they are drawn: food and gold stay
     * within 0 to 9999, agriculture and commerce within 0 to 999.
     */
    private void clampCity() {
        if (cities[cityIndex - 1].food < 0) {
            cities[cityIndex - 1].food = 0;
        } else if (cities[cityIndex - 1].food > 9999) {
            cities[cityIndex - 1].food = 9999;
        }
        if (cities[cityIndex - 1].gold < 0) {
            cities[cityIndex - 1].gold = 0;
        } else if (cities[cityIndex - 1].gold > 9999) {
            cities[cityIndex - 1].gold = 9999;
        }
        if (cities[cityIndex - 1].agriculture < 0) {
            cities[cityIndex - 1].agriculture = 0;
        } else if (cities[cityIndex - 1].agriculture > 999) {
            cities[cityIndex - 1].agriculture = 999;
        }
        if (cities[cityIndex - 1].commerce < 0) {
            cities[cityIndex - 1].commerce = 0;
        } else if (cities[cityIndex - 1].commerce > 999) {
            cities[cityIndex - 1].commerce = 999;
        }
    }

    /**
     * Counts cities whose owner is not the player, including those with owner -1. The count is the
     * upper bound of the random draws for automatic joins and attacks, so more such cities widen
     * the draw.
     */
    private int countOthers() {
        int i = 0;
        for (int j = 0; j < cities.length; j++) {
            if (cities[j].owner != playerFaction) {
                i++;
            }
        }

        return i;
    }

    /**
     * Part of the automatic turn. It may give the city's owner an unaffiliated general staying
     * there, and returns the message to show, or null.
     */
    private String assignGeneral() {
        String s = null;
        // Only a draw of 1 in a city with an owner does anything, and the draw's range grows with
        // the number of cities the player does not own.
        int i = game.randomInt(1, countOthers());
        if (i == 1 && cities[cityIndex - 1].owner != -1) {
            for (int j = 0; j < generals.length; j++) {
                // Takes the first general in this city whose faction is -1, that is, who serves no
                // faction. He joins the city's owner and trains by 0 to 8
                // hundreds. Returns null when nothing happened.
                if (generals[j].city != cityIndex || generals[j].faction != -1) {
                    continue;
                }
                generals[j].faction = cities[cityIndex - 1].owner;
                // applyTraining indexes generals by each array entry, so a one-element array
                // holding j trains just this general.
                byte abyte0[] = {
                        (byte) j
                };

                applyTraining(abyte0, 0, 8);
                s = generals[j].label + game.gameData.names3[46] + factions[generals[j].faction][0] + game.gameData.names3[47];
                return s;
            }

        }
        return s;

    }

    /**
     * Decides whether the current automatic city attacks a neighbouring player city.
     * findTargets(false) fills targetList with neighbours the player owns. targetCity is set to
     * the attacker first so that loadCandidates(0) gathers up to five of its affiliated generals
     * as the attack force. Only when both exist and the draw is 0 does targetCity become
     * targetList[0]. On false, targetCity is left equal to cityIndex.
     */
    private boolean decideAttack() {
        boolean flag = findTargets(false);
        targetCity = cityIndex;
        boolean flag1 = loadCandidates((byte) 0);
        if (flag && flag1) {
            int i = game.randomInt(0, countOthers());
            if (i == 0) {
                targetCity = targetList[0];
                return true;
            }
        }
        return false;

    }

    /**
     * Starts the battle for a city under automatic attack. The generals with a faction in it form
     * the line-up, five at most. With six or more, the first five are copied and the flag passed
     * to BattleScreen is false; with five or fewer the whole list is used and the flag is true.
     * Each defender is then trained by 0 to 3 hundreds before the battle scene takes over and its
     * music starts.
     */
    private void startDefence(byte byte0) {
        loadGeneralsFor(byte0);
        boolean flag = false;
        if (generalList.length >= 6) {
            int i = 0;
            generalIds = new byte[5];
            // Example: with eight generals, entries 0 to 4 are copied and the loop stops once i
            // reaches 5.
            for (int j = 0; j < generalList.length; j++) {
                generalIds[j] = generalList[j];
                i++;
                if (i > 4) {
                    break;
                }
            }

        } else {
            generalIds = generalList;
            flag = true;
        }
        applyTraining(generalIds, 0, 3);
        game.battleScene = new BattleScreen(game, false, flag, false);
        game.sceneManager.transitionTo(null, game.battleScene, true);
        game.battleScene.music.play(1, true);
    }

    /**
     * Draws a 140-pixel bar centred horizontally at y 104 with a 1-pixel border. The fill is 136 *
     * i / j pixels wide, so i 10 of j 20 fills 68 pixels.
     */
    private void drawProgress(int i, int j) {
        int k = (screenWidth - 140) / 2;
        game.graphics.setColor(4, 31, 48);
        game.graphics.fillRect(0, 0, screenWidth, screenHeight);
        game.graphics.setColor(0xffffff);
        game.graphics.fillRect(k, 104, 140, 6);
        game.graphics.setColor(4, 31, 48);
        game.graphics.fillRect(k + 1, 105, 138, 4);
        game.graphics.setColor(0xb76134);
        game.graphics.fillRect(k + 2, 106, (136 * i) / j, 2);
    }

    /**
     * Loads generals and cities from resources only while generals is still null, so data restored
     * by loadGame or changed in play is kept.
     */
    private void ensureLoaded() {
        if (generals == null) {
            generals = loadGenerals("/res/0.gen");
            cities = loadCities("/res/0.city");
        }
    }

    /**
     * Draws s in a full-width bar across the middle of the screen, centred on the assumption of 12
     * pixels per character: 4 characters start 24 pixels left of centre. With flag set, the text
     * turns light blue on one frame in three.
     */
    public final void drawTitle(String s, boolean flag) {
        game.drawRoundButtonColor(null, 0, screenHeight / 2 - 10, screenWidth, 20, 0, 0, -1);
        if (flag) {
            if (timer % 3 == 2) {
                game.graphics.setColor(0x478fc7);
            } else {
                game.graphics.setColor(0x183246);
            }
        } else {
            game.graphics.setColor(0x183246);
        }
        game.graphics.drawString(s, screenWidth / 2 - s.length() * 12 / 2, screenHeight / 2 - 6, 0);

    }

    /**
     * Runs once per frame while a direction is held. sliderDir 1 moves 10 from this city's gold to
     * the target's, and 0 moves 10 back. transferAmount counts what has moved, so it stays a
     * multiple of 10 and never goes below 0. sliderDir 2 stops both.
     */
    private void transferGold() {
        if (sliderDir == 1) {
            if (cities[cityIndex - 1].gold > 9) {
                cities[cityIndex - 1].gold -= 10;
                cities[targetCity - 1].gold += 10;
                transferAmount += 10;
            }
        } else if (sliderDir == 0 && transferAmount > 9) {
            transferAmount -= 10;
            cities[targetCity - 1].gold -= 10;
            cities[cityIndex - 1].gold += 10;
        }
    }

    /**
     * Runs every frame in state 13. direction 0 trades 10 of gold for 100 of food, direction 1
     * does the reverse, and 2 does nothing. gold and food are working copies of the city's gold
     * and food, written back only on confirm.
     */
    private void adjustTrade() {
        if (direction == 0) {
            if (gold > 9) {
                gold -= 10;
                food += 100;
            }
        } else if (direction == 1 && food > 99) {
            gold += 10;
            food -= 100;
        }
    }

    /**
     * Draws the transfer panel: the source city's gold on top, and the target's name with
     * transferAmount below. It only reads these fields; transferGold changes them.
     */
    private void drawTransferScreen() {
        drawPanel(29, 18, 118, 119);
        game.drawImageClipped(34, 22, game.mainScene.interior8Image.getWidth(), game.mainScene.interior8Image.getHeight(), 0, 0, game.mainScene.interior8Image);
        for (int i = 0; i < 2; i++) {
            game.drawBoxColor(null, 32, 73 + i * 32, screenWidth - 64, 19, 0x44ffffff);
        }

        game.graphics.drawString(cities[cityIndex - 1].name + game.gameData.names3[8], 34, 76, 0);
        game.graphics.drawString(game.gameData.names3[20] + cities[targetCity - 1].name + game.gameData.names3[0], 34, 109, 0);
        game.graphics.setFont(game.largeFont);
        // The arrow sheet is loaded on first use. If loading fails it stays null, and the next
        // frame tries again.
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/arr.png");
            } catch (Exception exception) {

                exception.printStackTrace();
            }
        }
        // The two arrows bob one pixel in opposite directions, switching every 5 frames.
        game.graphics.setClip(82, 91 + timer / 5 % 2, 5, 11);
        game.drawImageClipped(82, 91 + timer / 5 % 2, 5, 11, 10, 0, arrowImage);
        game.graphics.setClip(82, 91 - timer / 5 % 2, 5, 11);
        game.drawImageClipped(102, 91 - timer / 5 % 2, 5, 11, 15, 0, arrowImage);
        // The numbers blink off on one frame in four.
        if (timer % 4 != 3) {
            game.graphics.drawString(cities[cityIndex - 1].gold + "", 92, 94, 4);
            game.graphics.drawString(transferAmount + "", 92, 127, 4);
        }
        game.graphics.setFont(game.smallFont);
        game.drawImageClipped(65, 131, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
        drawButton(game.gameData.names3[24], 70, 130);
        game.drawBox(game.gameData.names3[26], 0, screenHeight - 15, screenWidth, 15);
    }

    /**
     * Same layout as the transfer panel, but it shows the working gold and food, and has two
     * buttons 52 pixels apart whose arrow follows selected.
     */
    private void drawTradeScreen() {
        drawPanel(29, 18, 118, 119);
        game.drawImageClipped(34, 22, game.mainScene.interior5Image.getWidth(), game.mainScene.interior5Image.getHeight(), 0, 0, game.mainScene.interior5Image);
        for (int i = 0; i < 2; i++) {
            game.drawBoxColor(null, 32, 73 + i * 32, screenWidth - 64, 19, 0x44ffffff);
        }

        game.graphics.drawString(game.gameData.names3[8], 34, 76, 0);
        game.graphics.drawString(game.gameData.names3[9], 34, 109, 0);
        game.graphics.setFont(game.largeFont);
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/arr.png");
            } catch (Exception exception) {

                exception.printStackTrace();
            }
        }
        game.graphics.setClip(82, 91 + timer / 5 % 2, 5, 11);
        game.drawImageClipped(82, 91 + timer / 5 % 2, 5, 11, 10, 0, arrowImage);
        game.graphics.setClip(82, 91 - timer / 5 % 2, 5, 11);
        game.drawImageClipped(102, 91 - timer / 5 % 2, 5, 11, 15, 0, arrowImage);
        if (timer % 4 != 3) {
            game.graphics.drawString(gold + "", 54, 74, 0);
            game.graphics.drawString(food + "", 54, 107, 0);
        }
        game.graphics.setFont(game.smallFont);
        game.drawImageClipped(45 + 52 * selected, 131, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
        drawButton(game.gameData.names3[24], 50, 130);
        drawButton(game.gameData.names3[27], 102, 130);
        game.drawBox(game.gameData.names3[28], 0, screenHeight - 15, screenWidth, 15);
    }

    /**
     * Draws the confirm panel of a simple action with its opening animation, and the result box s
     * once state equals the result state i. For n text lines the panel height is 4 * (20 + 3n) -
     * 18. Example with n = 3: at timer 1 to 4 a box grows from the corner up to 148 by 116; at 5
     * and 6 it shrinks to (20, 12, 128, 104); from 7 on it is the final 118 by 98 panel at (29,
     * 18).
     */
    private void drawListScreen(String as[], String s, int i, Image image) {
        if (timer > 6) {
            drawPanel(29, 18, 118, 4 * (20 + as.length * 3) - 18);
            game.drawImageClipped(34, 23, image.getWidth(), image.getHeight(), 0, 0, image);
            for (int j = 0; j < as.length; j++) {
                game.graphics.drawString(as[j], 34, 66 + 13 * j, 0);
            }

            game.drawImageClipped(45 + 54 * selected, 4 * (20 + as.length * 3) - 6, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
            drawButton(game.gameData.names3[24], 50, 4 * (20 + as.length * 3) - 7);
            drawButton(game.gameData.names3[27], 104, 4 * (20 + as.length * 3) - 7);
            // Confirming sets timer to 7 and the result state, so the result box shows while timer
            // runs from 8 to 18. At 18 play returns to nextState.
            if (state == i) {
                game.drawBox(s, 0, screenHeight - 15, screenWidth, 15);
                if (timer > 17) {
                    timer = 0;
                    state = nextState;
                    return;
                }
            }
        }
        if (timer < 7 && timer > 4) {
            drawPanel((timer - 4) * 10, (timer - 4) * 6, 148 - (timer - 4) * 10, 4 * (20 + as.length * 3) - (timer - 4) * 6);
            game.drawImageClipped(34, 23, image.getWidth(), image.getHeight(), 0, 0, image);
            for (int k = 0; k < as.length; k++) {
                game.graphics.drawString(as[k], 34, 66 + 13 * k, 0);
            }

        }
        if (timer < 5) {
            drawPanel(0, 0, timer * 37, timer * (20 + as.length * 3));
        }
    }

    /**
     * Reads a count byte, then for each general a byte, a UTF string and four bytes for ItemData,
     * followed by a type byte and a value byte for its UnitType. The value byte is scaled by 100,
     * so 7 gives 700. On any exception it prints the error and returns what was built: null if the
     * array was never created, otherwise an array whose unread entries stay null.
     */
    private ItemData[] loadGenerals(String s) {

        ItemData aitemdata[] = null;
        try {

            InputStream inputstream = getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte byte0 = datainputstream.readByte();
            aitemdata = new ItemData[byte0];
            for (int i = 0; i < byte0; i++) {
                // The stored type gets 20 added; getUnitTypeName names only 20, 22 and 24.
                aitemdata[i] = new ItemData(datainputstream.readByte(), datainputstream.readUTF(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readByte(), datainputstream.readByte(), new UnitType((byte) (datainputstream.readByte() + 20), datainputstream.readByte() * 100));

            }

            datainputstream.close();
        } catch (Exception exception) {

            System.out.println("[NewEmperor.java]getAllGeneral error:" + exception);
        }
        return aitemdata;

    }

    /**
     * Reads a count byte, then for each city a byte, a UTF name, a byte, five shorts, a byte, two
     * shorts and a neighbour list prefixed by its length. The third short is multiplied by 1000
     * before it reaches SaveRecord. Errors are handled as in loadGenerals.
     */
    private SaveRecord[] loadCities(String s) {

        SaveRecord apropertydata[] = null;
        try {

            InputStream inputstream = getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            byte byte0 = datainputstream.readByte();
            apropertydata = new SaveRecord[byte0];
            for (int i = 0; i < byte0; i++) {
                byte byte1 = datainputstream.readByte();
                String s1 = datainputstream.readUTF();
                byte byte2 = datainputstream.readByte();
                short word0 = datainputstream.readShort();
                short word1 = datainputstream.readShort();
                short word2 = datainputstream.readShort();
                short word3 = datainputstream.readShort();
                short word4 = datainputstream.readShort();
                byte byte3 = datainputstream.readByte();
                short word5 = datainputstream.readShort();
                short word6 = datainputstream.readShort();
                byte abyte0[] = new byte[datainputstream.readByte()];
                for (int j = 0; j < abyte0.length; j++) {
                    abyte0[j] = datainputstream.readByte();
                }

                apropertydata[i] = new SaveRecord(byte1, s1, byte2, word0, word1, word2 * 1000, word3, word4, byte3, word5, word6, abyte0);
            }

            datainputstream.close();
        } catch (Exception exception) {

            System.out.println("[NewEmperor.java]getAllCity error:" + exception);
        }
        return apropertydata;

    }

    /**
     * Writes the game as one record: year, nextState, cityIndex, turns and playerFaction, then
     * every prestige byte, then owner, agriculture, commerce, gold and food for each city, then
     * faction, city and template value for each general. No counts are written, so loadGame can
     * read the record back only into arrays of the same lengths. Failures are only printed.
     */
    private void saveGame() {

        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort(year);
            dataoutputstream.writeByte(nextState);
            dataoutputstream.writeByte(cityIndex);
            // turns is written with writeByte, so only its low 8 bits are kept.
            dataoutputstream.writeByte(turns);
            dataoutputstream.writeByte(playerFaction);
            for (int i = 0; i < prestige.length; i++) {
                dataoutputstream.writeByte(prestige[i]);
            }

            for (int j = 0; j < cities.length; j++) {
                dataoutputstream.writeByte(cities[j].owner);
                dataoutputstream.writeShort(cities[j].agriculture);
                dataoutputstream.writeShort(cities[j].commerce);
                dataoutputstream.writeInt(cities[j].gold);
                dataoutputstream.writeInt(cities[j].food);
            }

            for (int k = 0; k < generals.length; k++) {
                dataoutputstream.writeByte(generals[k].faction);
                dataoutputstream.writeByte(generals[k].city);
                dataoutputstream.writeInt(generals[k].template.value);
            }

            SaveManager.save(bytearrayoutputstream.toByteArray());
            bytearrayoutputstream.close();
            dataoutputstream.close();
        } catch (Exception exception) {
            System.out.println("NewEmperor.java]setSave error:" + exception);
        }

    }

    /**
     * Restores a record written by saveGame, reading the fields in the same order. Returns false
     * when there is no record or any read fails; fields already read by then keep their new
     * values.
     */
    public final boolean loadGame() {
        byte abyte0[];
        if ((abyte0 = SaveManager.load()) != null) {
            try {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                year = datainputstream.readShort();
                nextState = datainputstream.readByte();
                cityIndex = datainputstream.readByte();
                byte byte0 = datainputstream.readByte();
                playerFaction = datainputstream.readByte();
                // The resources must be loaded before the per-city and per-general loops, which
                // write into the loaded objects.
                if (generals == null) {
                    generals = loadGenerals("/res/0.gen");
                    cities = loadCities("/res/0.city");
                }
                for (int i = 0; i < prestige.length; i++) {
                    prestige[i] = datainputstream.readByte();
                }

                for (int j = 0; j < cities.length; j++) {
                    cities[j].owner = datainputstream.readByte();
                    cities[j].agriculture = datainputstream.readShort();
                    cities[j].commerce = datainputstream.readShort();
                    cities[j].gold = datainputstream.readInt();
                    cities[j].food = datainputstream.readInt();
                }

                for (int k = 0; k < generals.length; k++) {
                    generals[k].faction = datainputstream.readByte();
                    generals[k].city = datainputstream.readByte();
                    generals[k].template.value = datainputstream.readInt();
                }

                // changeState must run before turns is set, because it reloads turns from the
                // city's turns and the saved count has to win.
                changeState(cityIndex, false, 0);
                turns = byte0;
                bytearrayinputstream.close();
                datainputstream.close();
            } catch (Exception exception) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows details of targetCity. Owner -1 prints a fixed text and skips the faction lookups,
     * which index by owner.
     */
    private void drawCityInfo() {
        drawTiledBackground(0, 121, screenWidth, screenHeight - 121);
        drawPanel(0, 0, screenWidth, 121);
        game.graphics.drawString(game.gameData.names3[10] + cities[targetCity - 1].name + game.gameData.names3[11], 40, 4, 0);
        if (cities[targetCity - 1].owner != -1) {
            game.graphics.drawString(game.gameData.names3[29] + factions[cities[targetCity - 1].owner][0], 4, 18, 0);
            game.graphics.drawString(game.gameData.names3[30] + prestige[cities[targetCity - 1].owner], 68, 18, 0);
        } else {
            game.graphics.drawString(game.gameData.names3[31], 4, 18, 0);
        }
        game.graphics.drawString(game.gameData.names3[5] + cities[targetCity - 1].agriculture, 4, 32, 0);
        game.graphics.drawString(game.gameData.names3[6] + cities[targetCity - 1].commerce, 4, 46, 0);
        game.graphics.drawString(game.gameData.names3[8] + cities[targetCity - 1].gold, 4, 60, 0);
        game.graphics.drawString(game.gameData.names3[9] + cities[targetCity - 1].food, 4, 74, 0);
        // strengthText was computed when this city was chosen on the overview map.
        game.graphics.drawString(game.gameData.names3[41] + strengthText, 4, 87, 0);
        game.graphics.setColor(0xffffff);
        for (byte byte0 = 0; byte0 < game.gameData.infoButtons.length; byte0++) {
            drawButton(game.gameData.infoButtons[byte0], 120 * byte0 + 13, 150);
        }

        // The arrow sits 7 pixels left of the button it points at; buttons are 120 pixels apart.
        game.drawImageClipped(6 + subIndex * 120, 153, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
    }

    /**
     * Draws up to four rows of generals from abyte0 with power and armor, each with a unit icon on
     * the right, plus the bottom buttons from as. With more than four entries the window scrolls
     * once selected passes 3, keeping the selected row last. Example: with 7 entries and selected
     * 5, entries 2 to 5 are shown and the highlight sits on the fourth row. A null list shows a
     * message naming targetCity instead.
     */
    private void drawGeneralList(byte abyte0[], String as[], boolean flag) {
        drawTiledBackground(0, 121, screenWidth, screenHeight - 121);
        drawPanel(0, 0, screenWidth, 121);
        byte byte0 = selected;
        if (byte0 > 2) {
            byte0 = 3;
        }
        if (abyte0 != null) {
            game.graphics.drawString(game.gameData.names3[32], 3, 3, 0);
            game.drawBoxColor(null, 3, 18 + byte0 * 25, screenWidth - 6, 25, 0xbb003399);
        } else {
            game.graphics.drawString(cities[targetCity - 1].name + game.gameData.names3[33], 19, 44, 0);
        }
        byte byte1 = 0;
        byte byte2 = 0;
        byte byte3 = 0;
        if (abyte0 != null) {
            byte1 = 0;
            byte2 = (byte) abyte0.length;
            if (byte2 > 4) {
                if (selected > 3) {
                    byte1 = (byte) (selected - 3);
                    byte2 = (byte) (selected + 1);
                    byte3 = (byte) (selected - 3);
                } else {
                    byte1 = 0;
                    byte2 = 4;
                }
            }
            for (int i = byte1; i < byte2; i++) {
                String s = generals[abyte0[i]].label;
                // Two-character labels get spaces between the characters so the columns line up
                // with longer labels.
                if (s.length() == 2) {
                    s = generals[abyte0[i]].label.substring(0, 1) + "   " + generals[abyte0[i]].label.substring(1);
                }
                // A general with faction -1 is drawn grey.
                if (generals[abyte0[i]].faction == -1) {
                    game.graphics.setColor(0x999999);
                }
                game.graphics.drawString(s + "     " + generals[abyte0[i]].power + "       " + generals[abyte0[i]].armor, 3, 25 + (i - byte3) * 25, 0);
                game.graphics.setColor(0xffffff);
                // In pick mode a picked row gets a still icon, a light overlay and an order mark.
                // An unpicked icon alternates between two frames, switching every 2 frames.
                if (flag) {
                    if (picked[i]) {
                        game.drawImageClipped(screenWidth - 34, 17 + (i - byte3) * 25, 24, 24, (15 + generals[abyte0[i]].template.kind) * 24, 0, game.mainScene.mapImage);
                        game.drawBoxColor(null, 3, 18 + (i - byte3) * 25, screenWidth - 6, 25, 0x44ffffff);
                        game.drawImageClipped(screenWidth - 38, 20 + (i - byte3) * 25, game.mainScene.orderImage.getWidth(), game.mainScene.orderImage.getHeight(), 0, 0, game.mainScene.orderImage);
                    } else if (timer / 2 % 2 == 0) {
                        game.drawImageClipped(screenWidth - 34, 17 + (i - byte3) * 25, 24, 24, (15 + generals[abyte0[i]].template.kind) * 24, 0, game.mainScene.mapImage);
                    } else {
                        game.drawImageClipped(screenWidth - 34, 17 + (i - byte3) * 25, 24, 24, (15 + generals[abyte0[i]].template.kind + 1) * 24, 0, game.mainScene.mapImage);
                    }
                } else {
                    // Outside pick mode the icon is still, and a tile covers part of it for a
                    // general without faction.
                    game.drawImageClipped(screenWidth - 34, 17 + (i - byte3) * 25, 24, 24, (15 + generals[abyte0[i]].template.kind) * 24, 0, game.mainScene.mapImage);
                    if (generals[abyte0[i]].faction == -1) {
                        drawTiledBackground(screenWidth - 35, 18 + (i - byte3) * 25, 15, 15);
                    }
                }
            }

        }
        game.graphics.setColor(0xffffff);
        // Buttons are 60 pixels apart, or 120 when there are only two. The arrow uses the same
        // spacing.
        int j = 60;
        if (as.length == 2) {
            j = 120;
        }
        for (byte byte4 = 0; byte4 < as.length; byte4++) {
            drawButton(as[byte4], 13 + j * byte4, 150);
        }

        game.drawImageClipped(6 + subIndex * j, 153, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
    }

    /**
     * Draws the battle set-up: the city's gold and food on top, the line-up in generalIds with
     * unit type and value, a vertical label on the right, and three buttons. State 6 blinks gold,
     * food and the selected value and uses names3[34], which needs at least 7 characters. The
     * other states use names3[35], which needs at least 4, and highlight the selected row.
     */
    private void drawStatusBar() {
        ++timer;
        game.drawRoundButton(null, -10, -10, screenWidth / 2 + 75, 25, 16, 16);
        game.graphics.drawString(game.gameData.names3[8], 3, 1, 0);
        game.graphics.drawString(game.gameData.names3[9], 63, 1, 0);
        if (state == 6) {
            if (timer % 4 != 3) {
                game.graphics.drawString(cities[cityIndex - 1].gold + "", 24, 2, 0);
                game.graphics.drawString(cities[cityIndex - 1].food + "", 84, 2, 0);
            }
        } else {
            game.graphics.drawString(cities[cityIndex - 1].gold + "", 24, 2, 0);
            game.graphics.drawString(cities[cityIndex - 1].food + "", 84, 2, 0);
        }
        drawPanel(0, 18, screenWidth / 2 + 65, 80);
        game.drawRoundButton(null, screenWidth / 2 + 69, -10, screenWidth / 2 - 39, 109, 16, 16);
        if (state == 6) {
            game.graphics.drawString(game.gameData.names3[34].substring(0, 1), 159, 1, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(1, 2), 159, 15, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(2, 3), 159, 29, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(3, 4), 159, 43, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(4, 5), 159, 57, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(5, 6), 159, 71, 0);
            game.graphics.drawString(game.gameData.names3[34].substring(6, 7), 159, 85, 0);
        } else {
            game.graphics.drawString(game.gameData.names3[35].substring(0, 1), 159, 20, 0);
            game.graphics.drawString(game.gameData.names3[35].substring(1, 2), 159, 35, 0);
            game.graphics.drawString(game.gameData.names3[35].substring(2, 3), 159, 50, 0);
            game.graphics.drawString(game.gameData.names3[35].substring(3, 4), 159, 65, 0);
        }
        if (state != 6) {
            game.drawBoxColor(null, 3, 20 + selected * 15, screenWidth / 2 + 65, 15, 0x44ffffff);
        }
        for (int i = 0; i < generalIds.length; i++) {
            String s = generals[generalIds[i]].label;
            if (s.length() == 2) {
                s = generals[generalIds[i]].label.substring(0, 1) + "    " + generals[generalIds[i]].label.substring(1);
            }
            game.graphics.drawString(s, 3, 21 + i * 15, 0);
            game.graphics.drawString(getUnitTypeName(generals[generalIds[i]].template.kind), 93, 21 + i * 15, 0);
            // Every row except the selected one in state 6 draws its value steadily. Values are
            // right-aligned at x 89 at 6 pixels per digit, so 700 starts at 71.
            if (selected != i || state != 6) {
                game.graphics.drawString(generals[generalIds[i]].template.value + "", 89 - (generals[generalIds[i]].template.value + "").length() * 6, 22 + i * 15, 0);
                continue;
            }
            // The value of the selected general blinks while it is being trained
            if (timer % 4 != 3) {
                game.graphics.drawString(generals[generalIds[i]].template.value + "", 89 - (generals[generalIds[i]].template.value + "").length() * 6, 22 + i * 15, 0);
            }
        }

        game.graphics.setColor(0xffffff);
        drawButton(game.gameData.names3[23], 13, 150);
        drawButton(game.gameData.names3[36], 73, 150);
        drawButton(game.gameData.names3[25], 133, 150);
        // State 7 shows a small two-option pop-up over the middle button with its own arrow.
        // Otherwise the arrow points at one of the three buttons, 60 pixels apart.
        if (state == 7) {
            game.drawRoundButton(null, 73, 139, 33, 29, 2, 2);
            game.graphics.drawString(game.gameData.names3[24], 80, 141, 0);
            game.graphics.drawString(game.gameData.names3[27], 80, 154, 0);
            game.drawImageClipped(74, 143 + subIndex * 13, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
        } else {
            game.drawImageClipped(6 + subIndex * 60, 153, game.mainScene.arrow3Image.getWidth(), game.mainScene.arrow3Image.getHeight(), 0, 0, game.mainScene.arrow3Image);
        }
    }

    /**
     * Names unit kinds 20, 22 and 24 from unitTypeNames 0 to 2. Any other kind gives an empty
     * string.
     */
    private String getUnitTypeName(byte byte0) {
        String s = "";
        switch (byte0) {
            case 20:
                s = game.gameData.unitTypeNames[0];
                break;
            case 22:
                s = game.gameData.unitTypeNames[1];
                break;
            case 24:
                s = game.gameData.unitTypeNames[2];
                break;
        }
        return s;
    }

    /**
     * Random event for city number byte0; byte1 is the lower bound of the amount drawn. byte3
     * chooses between a general joining and a change to the city or to its owner's prestige, and
     * byte5 gates the join. Returns the text that state 23 displays.
     */
    private String applyEffect(byte byte0, byte byte1) {
        String s = "";
        byte byte2 = (byte) game.randomInt(0, 4);
        byte byte3 = (byte) game.randomInt(0, 3);
        short word0 = (short) game.randomInt(byte1, byte1 + 10);
        byte byte5 = (byte) game.randomInt(0, 1);

        String s1 = "";
        // Zero is replaced by 1 so every change moves a value. With byte1 at -3, a draw of 0
        // becomes +1.
        if (word0 == 0) {
            word0 = 1;
        }
        if (byte3 == 0) {
            // The join needs generalsHere, the current city's count of affiliated generals, above
            // 0 and byte5 equal to 0. The first unaffiliated general staying in city byte0 then
            // joins the player, and the lists are rebuilt. Otherwise the no-join text is returned.
            if (generalsHere > 0 && byte5 == 0) {
                int i = 0;
                for (int j = 0; j < generals.length; j++) {
                    if (generals[j].city != byte0 || generals[j].faction != -1) {
                        continue;
                    }
                    generals[j].faction = playerFaction;
                    loadGeneralsFor(cityIndex);
                    s = generals[j].label + game.gameData.eventTexts[10];
                    i++;
                    break;
                }

                if (i == 0) {
                    s = game.gameData.eventTexts[11];
                }
            } else {
                s = game.gameData.eventTexts[11];
            }
        } else {
            // Otherwise byte2 picks what changes. Gold changes by 10 per point and food by 100
            // per point. Agriculture and commerce take at most 3 points, and bigger draws become 1.
            // Example: word0 = -2 in case 0 takes 20 from gold.
            switch (byte2) {
                case 0:
                    word0 *= 10;
                    cities[byte0 - 1].gold += word0;
                    if (word0 > 0) {
                        s1 = game.gameData.eventTexts[6];
                    } else {
                        s1 = game.gameData.eventTexts[7];
                    }
                    break;
                case 1:
                    word0 *= 100;
                    cities[byte0 - 1].food += word0;
                    if (word0 > 0) {
                        s1 = game.gameData.eventTexts[4];
                    } else {
                        s1 = game.gameData.eventTexts[5];
                    }
                    break;
                case 2:
                    if (word0 > 3) {
                        word0 = 1;
                    }
                    word0 *= 10;
                    cities[byte0 - 1].agriculture += word0;
                    if (word0 > 0) {
                        s1 = game.gameData.eventTexts[0];
                    } else {
                        s1 = game.gameData.eventTexts[1];
                    }
                    break;
                case 3:
                    if (word0 > 3) {
                        word0 = 1;
                    }
                    word0 *= 10;
                    cities[byte0 - 1].commerce += word0;
                    if (word0 > 0) {
                        s1 = game.gameData.eventTexts[2];
                    } else {
                        s1 = game.gameData.eventTexts[3];
                    }
                    break;
                case 4:
                    byte byte6 = prestige[cities[byte0 - 1].owner];
                    // The owner's prestige drops by 1 once it is above 90 or on a draw above 3, so
                    // it only rises by 1 to 3.
                    if (byte6 > 90 || word0 > 3) {
                        word0 = -1;
                    }
                    prestige[cities[byte0 - 1].owner] += word0;
                    if (word0 > 0) {
                        s1 = game.gameData.eventTexts[8];
                    } else {
                        s1 = game.gameData.eventTexts[9];
                    }
                    break;
                default:
                    break;
            }
            // The text ends with the size of the change after scaling, so -2 in case 0 reads as
            // 20. A byte2 outside 0 to 4 gives only the number.
            s = s1 + Math.abs(word0);
        }
        return s;
    }

    /**
     * Button background made of two 14-pixel halves overlapping by one pixel, with the label 1
     * pixel inside.
     */
    private void drawButton(String s, int i, int j) {
        game.drawImageClipped(i, j, 14, 15, 0, 0, game.mainScene.buttonLeftImage);
        game.drawImageClipped(i + 13, j, 14, 15, 0, 0, game.mainScene.buttonRightImage);
        game.graphics.drawString(s, i + 1, j + 1, 0);
    }

    /**
     * Draws the 2 by 4 phase menu from s[row][column], with buttons 41 pixels apart from x 7 and
     * rows 16 pixels apart from y 162. The first character of each label gets two dark shadow
     * copies and a near-white copy on top; the rest is drawn once in dark. Every label needs at
     * least one character.
     */
    private void drawButtons(String s[][]) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                game.graphics.setFont(game.smallFont);
                game.drawImageClipped(7 + 41 * j, 162 + 16 * i, game.mainScene.buttonImage.getWidth(), game.mainScene.buttonImage.getHeight(), 0, 0, game.mainScene.buttonImage);
                game.graphics.setColor(0x111111);
                game.graphics.drawString(s[i][j].substring(0, 1), 7 + 41 * j + 3, 162 + 16 * i + 1, 0);
                game.graphics.drawString(s[i][j].substring(0, 1), 7 + 41 * j + 2, 162 + 16 * i + 2, 0);
                game.graphics.drawString(s[i][j].substring(1), 7 + 41 * j + 1 + 9, 162 + 16 * i + 1, 0);
                game.graphics.setColor(0xfefefe);
                game.graphics.drawString(s[i][j].substring(0, 1), 7 + 41 * j + 2, 162 + 16 * i + 1, 0);
            }

        }

    }

    /**
     * Fills targetList with cities whose number appears in the current city's neighbours. flag true
     * selects cities the player does not own, false selects cities it owns. Entries are read
     * elsewhere as 1-based city numbers. Returns false and leaves targetList as it was when there
     * are none.
     */
    private boolean findTargets(boolean flag) {
        // The first pass counts the matches so that targetList can be sized exactly. The second
        // pass fills it in neighbour order.
        int i = 0;
        for (int j = 0; j < cities[cityIndex - 1].neighbours.length; j++) {
            for (int l = 0; l < cities.length; l++) {
                if (cities[l].number == cities[cityIndex - 1].neighbours[j] && (flag ? (cities[l].owner != playerFaction) : (cities[l].owner == playerFaction))) {
                    i++;
                }
            }

        }

        if (i > 0) {
            targetList = new byte[i];
            int j1 = 0;
            for (int i2 = 0; i2 < cities[cityIndex - 1].neighbours.length; i2++) {
                for (int k2 = 0; k2 < cities.length; k2++) {
                    if (cities[k2].number == cities[cityIndex - 1].neighbours[i2]) {
                        // Cities the player does not own are stored by their number; the player's
                        // own cities are stored by position plus 1.
                        if (flag) {
                            if (cities[k2].owner != playerFaction) {
                                targetList[j1] = cities[k2].number;
                                j1++;
                                // Only the first match for each neighbour is stored.
                                break;
                            }
                            continue;
                        }
                        if (cities[k2].owner == playerFaction) {
                            targetList[j1] = (byte) (k2 + 1);
                            j1++;
                            break;
                        }
                    }
                }

            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the bottom prompt: s goes after the first 3 characters of names3[37] and is followed
     * by its characters 3 to 5, so that entry needs at least 5 characters. Then the city map is
     * drawn, with the selected target's name outlined by four dark copies offset one pixel under a
     * light copy, plus a bobbing arrow. targetList[selected] must be a valid city number.
     */
    private void drawDialogBox(String s) {
        game.drawRoundButton(game.gameData.names3[37].substring(0, 3) + s + game.gameData.names3[37].substring(3, 5), 0, screenHeight - 14, screenWidth - 30, 14, 16, 4);
        drawCities();
        game.graphics.setColor(0x111111);
        game.graphics.drawString(cities[targetList[selected] - 1].name, cities[targetList[selected] - 1].x - 8, cities[targetList[selected] - 1].y - 15, 0);
        game.graphics.drawString(cities[targetList[selected] - 1].name, cities[targetList[selected] - 1].x - 10, cities[targetList[selected] - 1].y - 15, 0);
        game.graphics.drawString(cities[targetList[selected] - 1].name, cities[targetList[selected] - 1].x - 9, cities[targetList[selected] - 1].y - 14, 0);
        game.graphics.drawString(cities[targetList[selected] - 1].name, cities[targetList[selected] - 1].x - 9, cities[targetList[selected] - 1].y - 16, 0);
        game.graphics.setColor(0xeeeeee);
        game.graphics.drawString(cities[targetList[selected] - 1].name, cities[targetList[selected] - 1].x - 9, cities[targetList[selected] - 1].y - 15, 0);
        game.drawImageClipped(cities[targetList[selected] - 1].x + 7 + timer / 5 % 2, cities[targetList[selected] - 1].y + 7 + timer / 5 % 2, game.mainScene.arrowImage.getWidth(), game.mainScene.arrowImage.getHeight(), 0, 0, game.mainScene.arrowImage);
    }

    /**
     * Draws every city as a 6-pixel square filled with its owner's colour, parsed as hex from
     * factions column 5. Cities with owner -1 get only the outline. The current city flashes white
     * for 2 frames out of every 6.
     */
    private void drawCities() {
        for (int i = 0; i < cities.length; i++) {
            if (cities[i].owner != -1) {
                game.graphics.setColor(Integer.parseInt(factions[cities[i].owner][5], 16));
                game.graphics.fillRect(cities[i].x, cities[i].y, 6, 6);
            }
            game.graphics.setColor(0x444444);
            game.graphics.drawRect(cities[i].x, cities[i].y, 6, 6);

        }
        if (timer / 2 % 3 == 0) {
            game.graphics.setColor(0xffffff);
            game.graphics.fillRect(cities[cityIndex - 1].x + 1, cities[cityIndex - 1].y + 1, 5, 5);
        }
    }

    /**
     * Covers a k by l area from (i, j) with gridImage tiles, using one more row and column than
     * fit, so the last ones can spill past the area. Example: a width of 176 with 16-pixel tiles
     * draws 12 columns.
     */
    private void drawTiledBackground(int i, int j, int k, int l) {
        for (int i1 = 0; i1 < l / game.mainScene.gridImage.getHeight() + 1; i1++) {
            for (int j1 = 0; j1 < k / game.mainScene.gridImage.getWidth() + 1; j1++) {
                game.drawImageClipped(i + game.mainScene.gridImage.getWidth() * j1, j + game.mainScene.gridImage.getHeight() * i1, game.mainScene.gridImage.getWidth(), game.mainScene.gridImage.getHeight(), 0, 0, game.mainScene.gridImage);
            }

        }

    }

    /**
     * Faction choice screen, where timer rises by 2 per frame. First the map is revealed from the
     * centre, 16 pixels wider per step; then the title appears; once timer passes 28, the full map
     * shows with the selected faction's band. selected 0, 1 and 2 stand for factions rows 1, 0 and
     * 2, and keyPressed uses the same mapping on confirm, so both must change together.
     */
    private void drawIntro() {
        int i = screenWidth / 2;
        if (timer == 0) {
            game.graphics.setColor(0x0);
            game.graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        game.drawImageClipped(i - timer * 8, 0, timer * 16, game.mainScene.mainImage.getHeight(), i - timer * 8, 0, game.mainScene.mainImage);
        ++timer;
        if (timer > 5) {
            if (timer % 3 == 2) {
                game.graphics.setColor(0xffffff);
            } else {
                game.graphics.setColor(0xdedede);
            }
            game.graphics.setFont(game.smallFont);
            drawTitle(game.gameData.names3[38], true);
        }
        ++timer;
        if (timer > 28) {
            game.drawImageClipped(0, 0, game.mainScene.mainImage.getWidth(), game.mainScene.mainImage.getHeight(), 0, 0, game.mainScene.mainImage);
            game.drawImageClipped(0, 0, game.mainScene.flagImage.getWidth(), game.mainScene.flagImage.getHeight(), 0, 0, game.mainScene.flagImage);
            // The band sits at y = selected * 69 and is a third of the screen high.
            game.drawBox(null, 0, selected * 69, screenWidth, screenHeight / 3);
            byte byte2 = 2;
            if (selected == 0) {
                byte2 = 1;
            } else if (selected == 1) {
                byte2 = 0;
            }
            for (int i1 = 0; i1 < cities.length; i1++) {
                // Column 3 of a faction row holds the value stored in a city's owner.
                if (cities[i1].owner == Byte.parseByte(factions[byte2][3])) {
                    game.graphics.setColor(Integer.parseInt(factions[byte2][5], 16));

                    game.graphics.fillRect(cities[i1].x, cities[i1].y, 6, 6);
                    game.graphics.setColor(0x444444);
                    game.graphics.drawRect(cities[i1].x, cities[i1].y, 6, 6);
                    if (timer / 5 % 3 == 0) {
                        game.graphics.setColor(0xffffff);
                        game.graphics.fillRect(cities[i1].x + 1, cities[i1].y + 1, 5, 5);
                    }
                }
            }

            game.graphics.setColor(0xefefef);
            game.graphics.drawString(game.gameData.names3[29] + factions[byte2][0], 60, selected * 69 + 12, 0);
            game.drawImageClipped(56, selected * 69 + 30, game.mainScene.cityImage.getWidth(), game.mainScene.cityImage.getHeight(), 0, 0, game.mainScene.cityImage);
            game.graphics.drawString(game.gameData.names3[39] + factions[byte2][1], 54 + game.mainScene.cityImage.getWidth() + 6, selected * 69 + 32, 0);
            game.drawImageClipped(54 + game.mainScene.cityImage.getWidth() + 32, selected * 69 + 30, game.mainScene.generalImage.getWidth(), game.mainScene.generalImage.getHeight(), 0, 0, game.mainScene.generalImage);
            game.graphics.drawString(game.gameData.names3[39] + factions[byte2][2], 54 + game.mainScene.cityImage.getWidth() + 50, selected * 69 + 32, 0);
        }
    }

    /**
     * With flag false, advances to city byte0. With flag true, which keyPressed passes after every
     * key with the key code in i, it only counts presses of key 4 on the overview map.
     */
    private void changeState(byte byte0, boolean flag, int i) {
        if (!flag) {
            timer = 0;
            // Going past the last city closes the phase. Phase 0 goes to 1. Phase 1 goes to 2 and
            // adds every city's agriculture to its food. Phase 2 goes back to 0, advances the year
            // and adds every city's commerce to its gold. Example: agriculture 40 and food 500 give
            // 540 at the end of phase 1.
            if (byte0 == cities.length + 1) {
                byte0 = 1;
                switch (nextState) {
                    case 0:
                        nextState++;
                        break;
                    case 1:
                        for (int j = 0; j < cities.length; j++) {
                            cities[j].food += cities[j].agriculture;
                        }

                        nextState++;
                        break;
                    case 2:
                        nextState = 0;
                        year++;
                        for (int k = 0; k < cities.length; k++) {
                            cities[k].gold += cities[k].commerce;
                        }

                        break;
                }
                // The caption follows the new phase.
                caption = getPhaseName(nextState);
            }
            cityIndex = byte0;
            // Only cities the player owns get a turn budget from its turns and the phase menu; any
            // other city is played by state 14.
            if (cities[byte0 - 1].owner == playerFaction) {
                // turns comes from the city's own record, so each player city's action budget is
                // its turns field.
                turns = cities[byte0 - 1].turns;
                loadGeneralsFor(byte0);
                // The player's city opens on the phase menu, since each phase menu state equals
                // its phase number.
                state = nextState;
            } else {
                state = 14;
            }
        } else if (state == 24 && i == 52) {
            // Pressing 4 forty-four times on the overview map shows the hidden list
            subIndex++;
            // The count lives in subIndex, so confirming a city on the overview, which sets
            // subIndex to 0, restarts it. The 44th press shows the list, and the next press hides
            // it.
            if (subIndex == 44) {
                subIndex = 0;
                showList = true;
            } else {
                showList = false;
            }
        }
    }

    /**
     * Draws a dark panel with a frame: four corner pieces from infoFrame1Image, each flipped or
     * rotated to face its corner, then top and bottom edges from infoFrame2Image and side edges
     * from infoFrame3Image between them. The colour is left white and the small font set, which
     * callers rely on for the text they draw next. Corners take 12 pixels each, so edges are drawn
     * only when the size is over 23.
     */
    private void drawPanel(int i, int j, int k, int l) {
        game.graphics.setColor(0x183246);
        game.graphics.fillRect(i, j, k, l);
        game.graphics.setColor(0xffffff);
        game.graphics.setFont(game.smallFont);
        // The corners are clipped to the panel so they stay inside it; the clip is then reset to
        // the whole screen.
        game.graphics.setClip(i, j, k, l);
        game.drawImageDirect(i - 1, j - 1, game.mainScene.infoFrame1Image.getWidth(), game.mainScene.infoFrame1Image.getHeight(), 0, 0, game.mainScene.infoFrame1Image, DirectGraphics.FLIP_HORIZONTAL);
        game.graphics.drawImage(game.mainScene.infoFrame1Image, i + k - 12, j - 1, 0);
        DirectUtils.getDirectGraphics(game.graphics).drawImage(game.mainScene.infoFrame1Image, i - 1, j + l - 12, 0, DirectGraphics.ROTATE_180);
        DirectUtils.getDirectGraphics(game.graphics).drawImage(game.mainScene.infoFrame1Image, i + k - 12, j + l - 12, 0, DirectGraphics.FLIP_VERTICAL);
        game.graphics.setClip(0, 0, screenWidth, screenHeight);
        if (k > 23) {
            // Edge segments are counted per 20 pixels of inner length, and the last one is cut to
            // what remains. With 20-pixel tiles, a width of 118 leaves 95 pixels: four full tiles
            // and one of 15.
            for (int i1 = 0; i1 <= (k - 23 - 1) / 20; i1++) {
                if (i1 == (k - 23 - 1) / 20) {
                    game.drawImageClipped(i + 12 + i1 * game.mainScene.infoFrame2Image.getWidth(), j, k - 23 - i1 * game.mainScene.infoFrame2Image.getWidth(), game.mainScene.infoFrame2Image.getHeight(), 0, 0, game.mainScene.infoFrame2Image);
                    game.drawImageClipped(i + 12 + i1 * game.mainScene.infoFrame2Image.getWidth(), j + l - 3, k - 23 - i1 * game.mainScene.infoFrame2Image.getWidth(), game.mainScene.infoFrame2Image.getHeight(), 0, 0, game.mainScene.infoFrame2Image);
                } else {
                    game.drawImageClipped(i + 12 + i1 * game.mainScene.infoFrame2Image.getWidth(), j, game.mainScene.infoFrame2Image.getWidth(), game.mainScene.infoFrame2Image.getHeight(), 0, 0, game.mainScene.infoFrame2Image);
                    game.drawImageClipped(i + 12 + i1 * game.mainScene.infoFrame2Image.getWidth(), j + l - 3, game.mainScene.infoFrame2Image.getWidth(), game.mainScene.infoFrame2Image.getHeight(), 0, 0, game.mainScene.infoFrame2Image);
                }
            }

        }
        if (l > 23) {
            for (int j1 = 0; j1 <= (l - 23 - 1) / 20; j1++) {
                if (j1 == (l - 23 - 1) / 20) {
                    game.drawImageClipped(i, j + 12 + j1 * game.mainScene.infoFrame3Image.getHeight(), game.mainScene.infoFrame3Image.getWidth(), l - 23 - j1 * game.mainScene.infoFrame3Image.getHeight(), 0, 0, game.mainScene.infoFrame3Image);
                    game.drawImageClipped(i + k - 3, j + 12 + j1 * game.mainScene.infoFrame3Image.getHeight(), game.mainScene.infoFrame3Image.getWidth(), l - 23 - j1 * game.mainScene.infoFrame3Image.getHeight(), 0, 0, game.mainScene.infoFrame3Image);
                } else {
                    game.drawImageClipped(i, j + 12 + j1 * game.mainScene.infoFrame3Image.getHeight(), game.mainScene.infoFrame3Image.getWidth(), game.mainScene.infoFrame3Image.getHeight(), 0, 0, game.mainScene.infoFrame3Image);
                    game.drawImageClipped(i + k - 3, j + 12 + j1 * game.mainScene.infoFrame3Image.getHeight(), game.mainScene.infoFrame3Image.getWidth(), game.mainScene.infoFrame3Image.getHeight(), 0, 0, game.mainScene.infoFrame3Image);
                }
            }

        }
    }

    /**
     * Collects the generals staying in targetCity into candidates. Mode 0 takes those with a
     * faction, five at most; mode 2 takes everyone there, including generals without faction; any
     * other mode takes those with a faction, with no cap. Returns false and leaves candidates
     * unchanged when there are none. Example: seven affiliated generals in mode 0 give a count of
     * 5, and the fill loop returns after the fifth.
     */
    private boolean loadCandidates(byte byte0) {
        candidateCount = 0;
        for (int i = 0; i < generals.length; i++) {
            if (generals[i].city == targetCity && ((byte0 != 2 && generals[i].faction != -1) || byte0 == 2)) {
                candidateCount++;
            }
        }

        if (byte0 == 0 && candidateCount > 5) {
            candidateCount = 5;
        }
        if (candidateCount > 0) {
            candidates = new byte[candidateCount];
            int j = 0;
            for (int k = 0; k < generals.length; k++) {
                if (generals[k].city != targetCity) {
                    continue;
                }
                if (byte0 != 2 && generals[k].faction != -1) {
                    candidates[j] = generals[k].id;
                    j++;
                    if (byte0 == 0 && j == 5) {
                        return true;
                    }
                    continue;
                }
                if (byte0 == 2) {
                    candidates[j] = generals[k].id;
                    j++;
                }
            }

            return true;
        }
        return false;

    }

    /**
     * Trains each candidate by 0 to 3 hundreds through applyTraining before handing the array out,
     * so every call trains them again.
     */
    public final byte[] getCandidates() {
        applyTraining(candidates, 0, 3);
        return candidates;
    }

    /**
     * Adds randomInt(i, j) hundreds to each listed general whose value is below 800, then caps the
     * value at 1000. Example: 700 plus 4 hundreds gives 1100, which is stored as 1000. A general
     * at 800 or more is left untouched.
     */
    private void applyTraining(byte abyte0[], int i, int j) {
        for (int k = 0; k < abyte0.length; k++) {
            if (generals[abyte0[k]].template.value < 800) {
                generals[abyte0[k]].template.value += game.randomInt(i, j) * 100;
                if (generals[abyte0[k]].template.value > 1000) {
                    generals[abyte0[k]].template.value = 1000;
                }
            }
        }

    }

    /**
     * Sums the values of the affiliated generals in city byte0 and picks a label. The order of the
     * tests resolves the overlapping bounds: 0 gives entry 0, 1 to 2099 entry 1, 2100 to 5099
     * entry 2, and 5100 or more entry 3. Example: three generals at 700 sum to 2100, which gives
     * entry 2.
     */
    private String getStrengthText(byte byte0) {
        int i = 0;
        String s = "";
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].city == byte0 && generals[j].faction != -1) {
                i += generals[j].template.value;
            }
        }

        if (i == 0) {
            s = game.gameData.strengthTexts[0];
        } else if (i > 0 && i < 2100) {
            s = game.gameData.strengthTexts[1];
        } else if (i > 2000 && i < 5100) {
            s = game.gameData.strengthTexts[2];
        } else if (i > 5000) {
            s = game.gameData.strengthTexts[3];
        }
        return s;
    }

    /**
     * Rebuilds generalsHere, totalPower, generalList and a cleared picked array for city byte0
     * from the generals with a faction staying there. It uses two passes so generalList has the
     * exact size. Any earlier picks are lost.
     */
    public final void loadGeneralsFor(byte byte0) {
        generalsHere = 0;
        totalPower = 0;
        for (int i = 0; i < generals.length; i++) {
            if (generals[i].city == byte0 && generals[i].faction != -1) {
                generalsHere++;
                totalPower += generals[i].template.value;
            }
        }

        generalList = new byte[generalsHere];
        picked = new boolean[generalList.length];
        int j = 0;
        for (int k = 0; k < generals.length; k++) {
            if (generals[k].city == byte0 && generals[k].faction != -1) {
                generalList[j] = generals[k].id;
                j++;
            }
        }

    }

    /**
     * True when city byte0 holds five or fewer affiliated generals. The result goes to
     * BattleScreen when the player starts an attack.
     */
    private boolean canDraft(byte byte0) {
        int i = 0;
        for (int j = 0; j < generals.length; j++) {
            if (generals[j].city == byte0 && generals[j].faction != -1) {
                i++;
            }
        }

        if (i > 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Names phases 0 to 2; any other value gives an empty string.
     */
    private String getPhaseName(int i) {
        String s = "";
        switch (i) {
            case 0:
                s = game.gameData.phaseNames[0];
                break;
            case 1:
                s = game.gameData.phaseNames[1];
                break;
            case 2:
                s = game.gameData.phaseNames[2];
                break;
        }
        return s;
    }

    /**
     * Called on every key in the phase menu, so a notice still showing disappears at the next key.
     */
    private void resetFlags() {
        pendingCost = false;
        pendingWarn = false;
    }

    /**
     * Runs when the scene becomes active. It drops the finished battle scene, loads the data
     * unless loadGame has just filled it, and restarts timer and the caption.
     */
    public final void enter() {
        if (game.battleScene != null) {
            game.battleScene = null;
        }
        if (!needsReload) {
            ensureLoaded();
        } else {
            needsReload = false;
        }
        timer = 0;
        caption = getPhaseName(nextState);
    }

    /**
     * Frees the shared images and the arrow sheet and stops sound. The next enter() rebuilds
     * caption.
     */
    public final void exit() {
        if (game != null) {
            game.clearImages();
        }
        arrowImage = null;
        caption = null;
        SoundPlayer.stopAndReset();
    }

    /**
     * Handles key i for the current state. Digit keys arrive as their character codes, 48 for 0 up
     * to 57 for 9. In most states some negative codes are paired with them: -1 with 2, -2 with 8,
     * -3 with 4, -4 with 6, and -5 and -6 with 5 as confirm, while -7 backs out. Every path except
     * the ending's early return finishes by calling changeState with flag true.
     */
    public final void keyPressed(int i) {
        switch (state) {
            case 0:
            case 1:
            case 2:
                resetFlags();
                // In the phase menu, keys 1 to 4 open commands that differ by phase. Key 5 ends
                // the city's turn, 6 opens the overview map, 7 runs a random event, and 8 or -6
                // opens the system menu.
                switch (i) {
                    // Key 1: agriculture in phase 0, training in phase 1, prestige in phase 2.
                    case 49:
                        switch (state) {
                            case 0:
                                // The command costs 100 gold on confirm, so more than 99 is
                                // required.
                                if (cities[cityIndex - 1].gold > 99) {
                                    selected = 0;
                                    timer = 0;
                                    state = 9;
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;

                            case 1:
                                // Training needs at least one affiliated general in the city.
                                if (generalsHere > 0) {
                                    maxIndex = (byte) (game.gameData.chooseButtons.length - 1);
                                    selected = 0;
                                    subIndex = 0;
                                    timer = 0;
                                    state = 31;
                                } else {
                                    pendingWarn = true;
                                    state = nextState;
                                }
                                break;

                            case 2:
                                // The command costs 150 gold on confirm.
                                if (cities[cityIndex - 1].gold > 149) {
                                    selected = 0;
                                    timer = 0;
                                    state = 21;
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;
                        }
                        break;
                    // Key 2: commerce in phase 0, attack in phase 1, recruiting in phase 2.
                    case 50:
                        switch (state) {
                            case 0:
                                // The command costs 200 gold on confirm.
                                if (cities[cityIndex - 1].gold > 199) {
                                    selected = 0;
                                    timer = 0;
                                    state = 11;
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;

                            case 1:
                                // An attack needs a general here and a neighbour the player does
                                // not own. Either lack shows the warning notice.
                                if (generalsHere > 0) {
                                    boolean flag = findTargets(true);
                                    if (flag) {
                                        selected = 0;
                                        timer = 0;
                                        state = 15;
                                    } else {
                                        pendingWarn = true;
                                        state = nextState;
                                    }
                                } else {
                                    pendingWarn = true;
                                    state = nextState;
                                }
                                break;

                            case 2:
                                // The command costs 500 gold and needs a neighbor the player does
                                // not own.
                                if (cities[cityIndex - 1].gold > 499) {
                                    boolean flag1 = findTargets(true);
                                    if (flag1) {
                                        selected = 0;
                                        timer = 0;
                                        state = 27;
                                    } else {
                                        // Lacking such a neighbour shows the same notice as
                                        // lacking gold.
                                        pendingCost = true;
                                        state = nextState;
                                    }
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;
                        }
                        break;
                    // Key 3: trade in phase 0. In phases 1 and 2 it moves generals and gold to a
                    // neighbour the player owns.
                    case 51:
                        switch (state) {
                            case 0:
                                selected = 0;
                                direction = (byte) 2;
                                // The trade works on copies; only confirming writes them back.
                                gold = cities[cityIndex - 1].gold;
                                food = cities[cityIndex - 1].food;
                                state = 13;
                                break;

                            case 1:
                            case 2:
                                selected = 0;
                                boolean flag2 = findTargets(false);
                                if (flag2) {
                                    state = 32;
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;
                        }
                        break;
                    // Key 4: transfer in phase 0, trade in phase 1, training in phase 2.
                    case 52:
                        switch (state) {
                            case 0:
                                selected = 0;
                                boolean flag3 = findTargets(false);
                                if (flag3) {
                                    state = 32;
                                } else {
                                    pendingCost = true;
                                    state = nextState;
                                }
                                break;

                            case 1:
                                selected = 0;
                                direction = (byte) 2;
                                gold = cities[cityIndex - 1].gold;
                                food = cities[cityIndex - 1].food;
                                state = 13;
                                break;

                            case 2:
                                if (generalsHere > 0) {
                                    maxIndex = (byte) (game.gameData.chooseButtons.length - 1);
                                    selected = 0;
                                    subIndex = 0;
                                    timer = 0;
                                    state = 31;
                                } else {
                                    pendingWarn = true;
                                    state = nextState;
                                }
                                break;
                        }
                        break;
                    case 53:
                        // Key 5 drops the remaining turns, so the next paint moves on to the next
                        // city.
                        turns = 0;
                        state = nextState;
                        break;
                    case 54:
                        timer = 0;
                        // The overview lists every city number so the cursor can visit all of
                        // them.
                        targetList = new byte[cities.length];
                        for (int j = 0; j < targetList.length; j++) {
                            targetList[j] = cities[j].number;
                        }

                        state = 24;
                        break;
                    case 55:
                        timer = 0;
                        // Events draw their amount upward from -3 for the current city.
                        message = applyEffect(cityIndex, (byte) -3);
                        showingEvent = true;
                        state = 23;
                        break;
                    case -6:
                    case 56:
                        selected = 0;
                        timer = 0;
                        state = 35;
                        break;
                }
                break;
            case 4:
            case 25:
            case 26:
            case 28:
            case 31:
            case 33:
                // List screens. Keys 4 and 6 move the button cursor within 0 to maxIndex. Keys 2
                // and 8 move the row cursor with wrap-around, over generalList in states 4, 31 and
                // 33 and over candidates in the others.
                switch (i) {
                    case 52:
                        if (subIndex == 0) {
                            subIndex = maxIndex;
                        } else {
                            subIndex--;
                        }
                        break;
                    case 54:
                        if (subIndex == maxIndex) {
                            subIndex = 0;
                        } else {
                            subIndex++;
                        }
                        break;
                    case 50:
                        if (selected == 0) {
                            if (state == 4 || state == 31 || state == 33) {
                                selected = (byte) (generalList.length - 1);
                            } else if (candidates != null) {
                                selected = (byte) (candidates.length - 1);
                            }
                        } else {
                            selected--;
                        }
                        break;
                    case 56:
                        if (state == 4 || state == 31 || state == 33) {
                            if (selected == generalList.length - 1) {
                                selected = 0;
                            } else {
                                selected++;
                            }
                        } else if (candidates != null) {
                            if (selected == candidates.length - 1) {
                                selected = 0;
                            } else {
                                selected++;
                            }
                        }
                        break;
                    case 53:
                    case -6:
                    case -5:
                        switch (subIndex) {
                            case 0:
                                // Toggles the pick of the selected row, with at most five picks.
                                // With five picked a sixth press does nothing, while unpicking
                                // always works.
                                if (state == 4 || state == 33) {
                                    if (picked[selected]) {
                                        picked[selected] = false;
                                    } else {
                                        int k = 0;
                                        for (int i1 = 0; i1 < picked.length; i1++) {
                                            if (picked[i1]) {
                                                k++;
                                            }
                                        }

                                        if (k < 5) {
                                            picked[selected] = true;
                                        }
                                    }
                                } else if (state == 25) {
                                    subIndex = 0;
                                    state = 26;
                                } else if (state == 26) {
                                    selected = 0;
                                    subIndex = 0;
                                    state = 25;
                                } else if (state == 28) {
                                    // subIndex takes the chosen row, so states 29 and 30 read
                                    // candidates[subIndex]. The row cursor selected is then reused
                                    // by the recruit panel.
                                    subIndex = selected;
                                    selected = 0;
                                    timer = 0;
                                    state = 29;
                                } else if (state == 31) {
                                    // generalList holds ids, which index generals directly.
                                    generalIndex = generalList[selected];
                                    selected = 0;
                                    timer = 0;
                                    state = 16;
                                }
                                break;
                            case 1:
                                timer = 0;
                                selected = 0;
                                subIndex = 0;
                                // Second button: in state 4 the picks become generalIds and the
                                // set-up screen opens. With nothing picked the list stays open.
                                if (state == 4) {
                                    boolean flag4 = false;
                                    selectedCount = 0;
                                    for (int k1 = 0; k1 < generalList.length; k1++) {
                                        if (picked[k1]) {
                                            flag4 = true;
                                            selectedCount++;
                                        }
                                    }

                                    if (flag4) {
                                        generalIds = new byte[selectedCount];
                                        int l1 = 0;
                                        for (int i2 = 0; i2 < generalList.length; i2++) {
                                            if (picked[i2]) {
                                                generalIds[l1] = generalList[i2];
                                                l1++;
                                            }
                                        }

                                        state = 5;
                                    }
                                } else if (state == 25 || state == 26) {
                                    state = 24;
                                } else if (state == 28 || state == 31) {
                                    state = nextState;
                                } else if (state == 33) {
                                    // State 33 goes to the gold slider with nothing moved yet.
                                    transferAmount = 0;
                                    state = 34;
                                }
                                break;
                            case 2:
                                selected = 0;
                                subIndex = 0;
                                if (state == 4) {
                                    state = 15;
                                } else if (state == 33) {
                                    state = 32;
                                }
                                break;
                        }
                        break;
                    case -7:
                        selected = 0;
                        subIndex = 0;
                        if (state == 4) {
                            state = 15;
                        } else if (state == 33) {
                            state = 32;
                        } else if (state == 25 || state == 26) {
                            state = 24;
                        } else if (state == 28 || state == 31) {
                            state = nextState;
                        }
                        break;

                    case -4:
                        if (subIndex == maxIndex) {
                            subIndex = 0;
                        } else {
                            subIndex++;
                        }
                        break;

                    case -3:
                        if (subIndex == 0) {
                            subIndex = maxIndex;
                        } else {
                            subIndex--;
                        }
                        break;

                    case -2:
                        if (state == 4 || state == 31 || state == 33) {
                            if (selected == generalList.length - 1) {
                                selected = 0;
                            } else selected++;
                        } else if (candidates != null) {
                            if (selected == candidates.length - 1) {
                                selected = 0;
                            } else selected++;
                        }
                        break;

                    case -1:
                        if (selected == 0) {
                            if (state == 4 || state == 31 || state == 33) {
                                selected = (byte) (generalList.length - 1);
                            } else if (candidates != null) {
                                selected = (byte) (candidates.length - 1);
                            }
                        } else selected--;
                        break;
                }
                break;
            case 5:
            case 6:
                // Battle set-up. Keys 4 and 6 move among three buttons. Keys 2 and 8 move the row
                // in state 5, and change the selected general's value in state 6.
                switch (i) {
                    case 52:
                        if (subIndex == 0) {
                            subIndex = 2;
                        } else {
                            subIndex--;
                        }
                        break;
                    case 54:
                        if (subIndex == 2) {
                            subIndex = 0;
                        } else {
                            subIndex++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (state == 5) {
                            if (selected == 0) {
                                selected = (byte) (selectedCount - 1);
                            } else selected--;
                        } else {
                            int l = generals[generalIds[selected]].template.value;
                            byte byte1 = generals[generalIds[selected]].template.count;
                            byte byte3 = generals[generalIds[selected]].template.range;
                            // Each step adds 100, up to 1000, and charges the unit type's count
                            // from gold and its range from food. Lowering refunds the same
                            // amounts while the value is above 100.
                            if (l < 1000 && cities[cityIndex - 1].gold >= byte1 && cities[cityIndex - 1].food >= byte3) {
                                l += 100;
                                generals[generalIds[selected]].template.value = l;
                                cities[cityIndex - 1].gold -= byte1;
                                cities[cityIndex - 1].food -= byte3;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (state == 5) {
                            if (selected == selectedCount - 1) {
                                selected = 0;
                            } else selected++;
                        } else {
                            int i1 = generals[generalIds[selected]].template.value;
                            byte byte2 = generals[generalIds[selected]].template.count;
                            byte byte4 = generals[generalIds[selected]].template.range;
                            if (i1 > 100) {
                                i1 -= 100;
                                generals[generalIds[selected]].template.value = i1;
                                cities[cityIndex - 1].gold += byte2;
                                cities[cityIndex - 1].food += byte4;
                            }
                        }
                        break;
                    case 53:
                    case -6:
                    case -5:
                        // Button 0 switches between choosing a row and adjusting it. Button 1
                        // builds the battle and asks for confirmation in state 7. Button 2 returns
                        // to picking generals.
                        switch (subIndex) {
                            case 0:
                                timer = 0;
                                state = (byte) (state == 5 ? 6 : 5);
                                break;
                            case 1:
                                subIndex = 0;
                                boolean flag5 = canDraft(targetCity);
                                // The battle is created here but starts only once state 7 is
                                // confirmed.
                                game.battleScene = new BattleScreen(game, flag5, false, true);
                                state = 7;
                                break;
                            case 2:
                                selected = 0;
                                subIndex = 0;
                                state = 4;
                                break;
                        }
                        break;
                    case -7:
                        selected = 0;
                        subIndex = 0;
                        state = 4;
                        break;
                    case -4:
                        if (subIndex == 2)
                            subIndex = 0;
                        else
                            ++subIndex;
                        break;
                    case -3:
                        if (subIndex == 0)
                            subIndex = 2;
                        else --subIndex;
                        break;

                }
                break;
            case 7:
                switch (i) {
                    case 50:
                        if (subIndex == 0) {
                            subIndex = 1;
                        } else {
                            subIndex--;
                        }
                        break;
                    case 56:
                        if (subIndex == 1) {
                            subIndex = 0;
                        } else {
                            subIndex++;
                        }
                        break;
                    case 53:
                    case -6:
                    case -5:
                        switch (subIndex) {
                            case 0:
                                timer = 0;
                                selected = 0;
                                subIndex = 0;
                                // Starting the battle spends one turn.
                                turns--;
                                game.sceneManager.transitionTo(null, game.battleScene, true);
                                game.battleScene.music.play(1, true);
                                break;
                            case 1:
                                selected = 0;
                                subIndex = 0;
                                state = 5;
                                break;
                        }
                        break;
                    case -2:
                        if (subIndex == 1)
                            subIndex = 0;
                        else
                            ++subIndex;
                        break;
                    case -1:
                        if (subIndex == 0) {
                            subIndex = 1;
                            break;
                        }
                        --subIndex;
                        break;
                }
                break;
            case 8:
                // Keys are ignored until the intro reveal is over, the same threshold drawIntro
                // uses.
                if (timer > 28) {
                    switch (i) {
                        case -7:
                            game.sceneManager.transitionTo(this, game.titleScene, true);
                            break;
                        case -6:
                        case 53:
                        case -5:
                            // Same row mapping as drawIntro: selected 0 picks factions row 1, 1
                            // picks row 0, and 2 picks row 2.
                            byte byte0 = 2;
                            if (selected == 0) {
                                byte0 = 1;
                            } else if (selected == 1) {
                                byte0 = 0;
                            }
                            playerFaction = Byte.parseByte(factions[byte0][3]);
                            timer = 0;
                            selected = 0;
                            // cityIndex goes from 0 to 1, and changeState sets up the first city.
                            changeState(++cityIndex, false, 0);
                            break;
                        case -1:
                        case 50:
                            if (selected < 1) {
                                selected = 2;
                                break;
                            }
                            --selected;
                            break;

                        case -2:
                        case 56:
                            if (selected > 1) {
                                selected = 0;
                                break;
                            }
                            ++selected;
                            break;
                    }
                }
                break;

            case 9:
            case 11:
            case 13:
            case 16:
            case 21:
            case 29:
                // Confirm panels: keys 4 and 6 toggle between the two buttons. On the trade
                // screen, key 8 starts moving gold to food and key 2 moves food back to gold.
                switch (i) {
                    case -4:
                    case 54:
                        if (selected == 1) {
                            selected = 0;
                            break;
                        }
                        selected++;
                        break;

                    case -3:
                    case 52:
                        if (selected == 0) {
                            selected = 1;
                            break;
                        }
                        selected--;
                        break;

                    case -2:
                    case 56:
                        if (state == 13)
                            direction = ((byte) 0);
                        break;

                    case -1:
                    case 50:
                        if (state == 13)
                            direction = ((byte) 1);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        switch (selected) {
                            case 0:
                                selected = 0;
                                // timer 7 skips the opening animation, so the result box shows on
                                // the next frame. Every confirmed action here spends one turn.
                                timer = 7;
                                turns--;
                                if (state == 9) {
                                    // Example: a draw of 3 gives (10 + 3) * 4 = 52 agriculture for
                                    // 100 gold.
                                    amount = (10 + game.randomInt(0, 10)) * 4;
                                    cities[cityIndex - 1].gold -= 100;
                                    cities[cityIndex - 1].agriculture += amount;
                                    state = 10;
                                    break;
                                }
                                if (state == 11) {
                                    amount = (10 + game.randomInt(0, 10)) * 4;
                                    cities[cityIndex - 1].gold -= 200;
                                    cities[cityIndex - 1].commerce += amount;
                                    state = 12;
                                    break;
                                }
                                if (state == 13) {
                                    cities[cityIndex - 1].gold = gold;
                                    cities[cityIndex - 1].food = food;
                                    state = nextState;
                                    break;
                                }
                                if (state == 16) {
                                    // Example: a general at 800 who draws 5 would reach 1300, so
                                    // amount becomes 200 and he ends at 1000.
                                    amount = game.randomInt(0, 9) * 100;
                                    if (generals[generalIndex].template.value + amount > 1000) {
                                        amount = 1000 - generals[generalIndex].template.value;
                                    }
                                    generals[generalIndex].template.value += amount;
                                    state = 17;
                                    break;
                                }
                                if (state == 21) {
                                    cities[cityIndex - 1].gold -= 150;
                                    amount = game.randomInt(1, 5);
                                    byte byte0 = prestige[playerFaction];
                                    // Prestige only grows while below 95, so the byte stays under
                                    // 100.
                                    if (byte0 < 95) {
                                        prestige[playerFaction] += amount;
                                    } else {
                                        // At 95 or more, nothing is added and the result shows 0,
                                        // while the 150 gold is still spent.
                                        amount = 0;
                                    }
                                    state = 22;
                                    break;
                                }
                                if (state != 29) {
                                    break;
                                }
                                // Recruiting costs 500 gold whether or not the general joins.
                                cities[cityIndex - 1].gold -= 500;
                                boolean flag6 = false;
                                // A general without faction joins on a coin flip. One serving a
                                // faction joins only on a draw of 0 from 0 to 100 minus the
                                // player's prestige, so higher prestige improves the odds.
                                if (generals[candidates[subIndex]].faction == -1) {
                                    int k = game.randomInt(0, 1);
                                    if (k == 0) {
                                        flag6 = true;
                                    }
                                } else {
                                    int l = game.randomInt(0, 100 - prestige[playerFaction]);
                                    if (l == 0) {
                                        flag6 = true;
                                    }
                                }
                                if (flag6) {
                                    // The recruit moves to the current city, and the city's lists
                                    // are rebuilt so he can be used at once.
                                    generals[candidates[subIndex]].faction = playerFaction;
                                    generals[candidates[subIndex]].city = cities[cityIndex - 1].number;
                                    loadGeneralsFor(cityIndex);
                                    message = generals[candidates[subIndex]].label + game.gameData.recruitResults[0];
                                } else {
                                    message = generals[candidates[subIndex]].label + game.gameData.recruitResults[1];
                                }
                                state = 30;
                                break;
                            case 1:
                                // The second button cancels without spending gold or a turn.
                                selected = 0;
                                timer = 0;
                                state = nextState;
                                break;
                        }
                        break;

                    case -7:
                        timer = 0;
                        state = nextState;
                        break;
                }
                break;

            case 15:
            case 24:
            case 27:
            case 32:
                // Map choice: keys 4 and 6 and keys 2 and 8 all step through targetList with
                // wrap-around.
                switch (i) {
                    case -4:
                    case 54:
                        if (selected == (byte) (targetList.length - 1)) {
                            selected = 0;
                            break;
                        }
                        ++selected;
                        break;

                    case -3:
                    case 52:
                        if (selected == 0) {
                            selected = (byte) (targetList.length - 1);
                            break;
                        } else selected--;
                        break;

                    case -2:
                    case 56:
                        if (selected == (byte) (targetList.length - 1)) {
                            selected = 0;
                            break;
                        }
                        ++selected;
                        break;

                    case -1:
                    case 50:
                        if (selected == 0) {
                            selected = (byte) (targetList.length - 1);
                            break;
                        } else selected--;
                        break;

                    case 53:
                    case -5:
                    case -6:
                        // Confirming fixes targetCity, and each state then checks the target in
                        // its own way.
                        targetCity = targetList[selected];
                        selected = 0;
                        subIndex = 0;
                        timer = 0;
                        if (state == 15) {
                            // A target city with affiliated generals leads to picking the attack
                            // force. One without is taken at once for one turn, with an alert.
                            boolean flag7 = loadCandidates((byte) 0);
                            if (flag7) {
                                loadGeneralsFor(cityIndex);
                                maxIndex = (byte) (game.gameData.pickButtons.length - 1);
                                state = 4;
                                break;
                            }
                            turns--;
                            // The alert names the city just taken.
                            message = game.gameData.names3[40] + cities[targetCity - 1].name;
                            cities[targetCity - 1].owner = playerFaction;
                            pendingAlert = true;
                            state = 15;
                            break;
                        }
                        if (state == 24) {
                            // Overview: computes the strength label and lists everyone in the city
                            // for the info screens. An empty city gives a null list.
                            strengthText = getStrengthText(targetCity);
                            boolean flag8 = loadCandidates((byte) 2);
                            if (!flag8) {
                                candidates = null;
                            }
                            maxIndex = (byte) (game.gameData.infoButtons.length - 1);
                            state = 25;
                            break;
                        }
                        if (state == 27) {
                            // Recruiting needs someone in the target city, with or without
                            // faction. Without anyone an alert shows, and no gold or turn is
                            // spent.
                            boolean flag9 = loadCandidates((byte) 2);
                            if (flag9) {
                                maxIndex = (byte) (game.gameData.chooseButtons.length - 1);
                                state = 28;
                                break;
                            }
                            message = cities[targetCity - 1].name + game.gameData.recruitResults[2];
                            pendingAlert = true;
                            state = 27;
                            break;
                        }
                        if (state == 32) {
                            // The city's generals are reloaded, so picks start empty.
                            loadGeneralsFor(cityIndex);
                            if (generalsHere > 0) {
                                maxIndex = (byte) (game.gameData.pickButtons.length - 1);
                                state = 33;
                                break;
                            }
                            // With no generals here, only gold is moved.
                            transferAmount = 0;
                            state = 34;
                        }
                        break;
                    case -7:
                        timer = 0;
                        state = nextState;
                        break;
                }
                break;
            case 34:
                switch (i) {
                    case -2:
                    case 56:
                        // The slider keeps moving every frame until sliderDir changes; pause()
                        // sets it to 2.
                        sliderDir = (byte) 1;
                        break;

                    case -1:
                    case 50:
                        sliderDir = (byte) 0;
                        break;

                    case -5:
                    case -6:
                    case 53:
                        timer = 0;
                        state = nextState;
                        // Confirming moves every picked general to the target and costs one turn;
                        // the gold moved by transferGold stays moved.
                        for (int i1 = 0; i1 < generalList.length; i1++) {
                            if (picked[i1]) {
                                generals[generalList[i1]].city = targetCity;
                            }
                        }

                        turns--;
                        break;

                    case -7:
                        state = 33;
                        // Backing out returns the moved gold before going back to picking
                        // generals.
                        cities[cityIndex - 1].gold += transferAmount;
                        cities[targetCity - 1].gold -= transferAmount;
                        transferAmount = 0;
                        break;
                }
                break;
            case 35:
                switch (i) {
                    case -2:
                    case 56:
                        if (selected == (byte) (game.gameData.systemMenu.length - 1)) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                        break;

                    case -1:
                    case 50:
                        if (selected == 0) {
                            selected = (byte) (game.gameData.systemMenu.length - 1);
                        } else {
                            selected--;
                        }
                        break;

                    case 53:
                    case -5:
                    case -6:
                        switch (selected) {
                            case 0:
                                timer = 0;
                                selected = 0;
                                state = nextState;
                                break;
                            case 1:
                                timer = 0;
                                selected = 0;
                                saveGame();
                                state = 36;
                                break;
                            case 2:
                                // Loading restores into menuScene, which is then shown, and
                                // needsReload keeps its enter() from reloading resources over the
                                // restored data. Without a save, noSaveData is set and this menu
                                // stays.
                                if (!game.menuScene.loadGame()) {
                                    game.noSaveData = true;
                                } else {
                                    game.menuScene.needsReload = true;
                                    game.sceneManager.transitionTo(null, game.menuScene, true);
                                }
                                break;
                            case 3:
                                // A new title screen replaces the old one before the transition.
                                game.titleScene = new TitleScreen(game);
                                game.sceneManager.transitionTo(this, game.titleScene, true);
                                break;
                        }
                        break;

                    case -7:
                        timer = 0;
                        state = nextState;
                        break;
                }
                break;
            case 37:
                // Any key resolves the automatic attack. With no player general in the target, the
                // attacking candidates move in and the attacker's owner takes the city. Otherwise
                // the generals there fight it out through startDefence.
                boolean flag10 = false;
                for (int j1 = 0; j1 < generals.length; j1++) {
                    if (generals[j1].city == targetCity && generals[j1].faction == playerFaction) {
                        flag10 = true;
                        break;
                    }
                }

                if (!flag10) {
                    for (int k1 = 0; k1 < candidates.length; k1++) {
                        generals[candidates[k1]].city = targetCity;
                    }

                    cities[targetCity - 1].owner = cities[cityIndex - 1].owner;
                    timer = 0;
                    confirmed = true;
                    state = 37;
                } else {
                    startDefence(targetCity);
                }
                break;
            case 38:
                // The ending accepts keys only after 5 frames, and then leaves without reaching
                // changeState.
                if (timer > 5) {
                    game.sceneManager.transitionTo(this, game.titleScene, true);
                    return;
                }
                break;
        }

        // Runs after every handled key with flag true. It only has an effect for key 4 in state
        // 24.
        changeState(cityIndex, true, i);
    }

    /**
     * Stops the continuous trade and transfer steps by setting their direction to the idle value
     * 2.
     */
    public final void pause() {
        if (state == 13) {
            direction = 2;
        }
        if (state == 34) {
            sliderDir = (byte) 2;
        }
    }

}
