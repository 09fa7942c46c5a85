import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;

public final class BattleScreen extends Screen {
  public GameCanvas app;
  public SoundPlayer music = new SoundPlayer(1);
  public StageLoader level;
  /**
   * Indexed [row][column] by pixel coordinate / 24; size is read as the cost of stepping onto a
   * tile and type as the tile's column in mapImage.
   */
  public SlotInfo[][] tiles;
  /**
   * One row per player piece: x and y in map pixels on the 24-pixel grid, the general index into
   * menuScene.generals, the sprite layer drawSprite takes (0 here) and a removed flag (0 live, 1
   * gone). Removed rows stay in the array, so units.length counts them.
   */
  public int[][] units;
  /**
   * Same row layout as units, with layer 1, built from menuScene.getCandidates() in enter().
   */
  public int[][] enemies;
  public byte[] unitTypes;
  public byte[] enemyTypes;
  /**
   * resolveAttack stores the player-side general here and the enemy-side one in defenderType
   * whichever side struck, so the left half of the fight view and killedIds[0] always belong to
   * the player.
   */
  public byte attackerType;
  public byte defenderType;
  public boolean[] enemyTaken;
  /**
   * Soldier losses shown in the fight, in hundreds: {player side, enemy side}, each capped at that
   * side's value / 100 taken before the losses.
   */
  public byte[] damage;
  /**
   * General indexes removed by the last fight, {player side, enemy side}, with -1 for none; state
   * 11 matches them against the general column of units and enemies.
   */
  public byte[] killedIds;
  public int unitIndex;
  public int enemyIndex;
  /**
   * The four neighbour codes of the cursor tile from updateAdjacentTiles; paint clears them each
   * frame after drawing and scrolling have read them, so they never carry over.
   */
  public int[] attackRange;
  public byte targetIndex;
  /**
   * Enemy route as pixel positions: entry 0 is the enemy's tile, the last is the target unit's
   * tile and the one before it is where the enemy stops to strike.
   */
  public int[][] path;
  public int frameCount;
  public byte menuIndex;
  public byte enemyTerrain;
  public int cameraX;
  public int cameraRight;
  public int cameraY;
  public int cameraBottom;
  public short mapWidth;
  public short mapHeight;
  /**
   * 0 up, 1 down, 2 left, 3 right; 4, set by enter and pause, matches no case in scrollMap, so
   * nothing moves.
   */
  public byte scrollDirection;
  public boolean playerTurn;
  public int menuSelection;
  public int turnCount;
  /**
   * Points shared by the whole side for one turn: 6 per row at the turn banner, the tile size per
   * step and 5 per strike. A strike needs more than 4 left.
   */
  public int moveBudget;
  public short cursorX;
  public short cursorY;
  /**
   * X offset, per fight-view row 0 to 9, of the player-side soldier on that row, or -1 for an
   * empty row; it is drawn at x = shownTurnStep * shownTurnStep / 4 + offset * 5.
   */
  public int[] enemyAttackBonus;
  /**
   * The same for the enemy-side soldiers, drawn from the right at screenWidth - 20 - offset * 5 -
   * shownTurnStep * shownTurnStep / 7.
   */
  public int[] enemyDefenseBonus;
  public boolean introShown;
  public boolean enemyPhase;
  public boolean allowRetreat;
  public boolean isSupport;
  public boolean canSelectTarget;
  public int shownTurnStep;
  /**
   * Rows whose player-side soldier was lost and flies off; exactly damage[0] rows are marked.
   * enemyCounterMarks does the same for the enemy side with damage[1].
   */
  public boolean[] enemyHitMarks;
  public boolean[] enemyCounterMarks;
  public int bonusCount;
  public int bonusCount2;
  /**
   * Frames since the fight view passed timer 14; it drives the arc of the soldiers flying off.
   */
  public int animTicks;
  public byte pendingTarget;
  /**
   * Fly-off positions per row; 0 means the soldier has not started, so its first moving frame
   * seeds it from its marching position.
   */
  public int[] hitX;
  public int[] counterX;
  public int[] hitY;
  public int[] counterY;
  /**
   * The far-edge camera clamps go this many pixels past mapWidth - 192 and mapHeight - 216;
   * scrollStep is one 24-pixel tile per move.
   */
  public static short scrollPadX = 16;
  public static short scrollPadY = 8;
  public static short scrollStep = 24;
  /**
   * Set only by menu option 3; paint then covers the screen with the loading text in place of the
   * battle.
   */
  public boolean loading = false;

  /**
   * The view is 192 by 216 pixels; the cursor starts at tile (2, 1) and setCursor moves it during
   * the opening camera glide.
   */
  public BattleScreen(GameCanvas app, boolean allowRetreat, boolean isSupport, boolean canSelectTarget) {
    this.app = app;
    this.cursorX = 48;
    this.cursorY = 24;
    this.cameraRight = (short)(this.cameraX + 192);
    this.cameraBottom = 216;
    this.allowRetreat = allowRetreat;
    this.isSupport = isSupport;
    this.canSelectTarget = canSelectTarget;
  }

  public final void paint() {
    // timer counts frames from 0 to 99 and then wraps; most states below wait on it and reset it
    // when they move on.
    this.timer = ++this.timer % 100;
    // States 6 and 7 fill the screen with the side-view fight, so the map is not drawn under them.
    if(this.state != 6 && this.state != 7) {
      drawTiles();
    }

    // The map is already drawn by now, but the black fill covers it entirely.
    if(this.loading) {
      this.app.graphics.setColor(0);
      this.app.graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.app.graphics.setColor(0xFFFFFF);
      this.app.graphics.setClip(0, 0, screenWidth, screenHeight);
      this.app.graphics.drawString("加载中...", screenWidth / 2, screenHeight / 2, 17);
      return;
    }

    switch(this.state) {
      // Camera glide at a turn change: moveUnitStep moves the cursor one path entry per frame
      // between unitIndex's unit and enemyIndex's enemy, then switches to the banner state 2.
      case 0:
        drawUnits(true);
        moveUnitStep(this.playerTurn);
        break;
      case 1:
        // Free cursor: scrollMap moves only the cursor and camera here, since its state 4 branch
        // is skipped.
        drawUnits(false);
        drawCursor();
        scrollMap();
        break;
      case 2:
      case 12: {
        drawUnits(true);
        String title;
        // State 12 ends the battle; advanceTurn sets enemyPhase true when no enemy is left and
        // false when no unit is left, and the retreat option in keyPressed sets it false.
        if(this.state == 12) {
          if(this.enemyPhase) {
            title = this.app.gameData.texts[8];
            if(this.allowRetreat) {
              title = title + this.app.gameData.texts[16] + this.app.menuScene.cities[this.app.menuScene.targetCity - 1].name;
            }
          } else {
            title = this.app.gameData.texts[9];
            if(this.isSupport) {
              title = title + this.app.menuScene.cities[this.app.menuScene.targetCity - 1].name + this.app.gameData.texts[17];
            }
          }
          this.app.menuScene.drawTitle(title, false);
          // The end banner stays for about 20 frames before finishAction leaves the screen.
          if(this.timer > 20) {
            finishAction();
          }
        } else {
          int color;
          if(this.playerTurn) {
            title = this.app.gameData.texts[10];
            color = -1438366533;
          } else {
            title = this.app.gameData.texts[11];
            color = -1715780540;
          }
          this.app.drawBoxColor(null, 0, screenHeight / 2 - 10, screenWidth, 20, color);
          if(this.timer % 3 == 1) {
            this.app.graphics.setColor(0x444444);
          } else {
            this.app.graphics.setColor(0xFFFFFF);
          }
          this.app.graphics.setFont(this.app.smallFont);
          // Centres by an estimate of 12 pixels per character with integer halving: a 5-character
          // title starts 5 / 2 * 12 = 24 pixels left of centre.
          this.app.graphics.drawString(title, screenWidth / 2 - title.length() / 2 * 12, screenHeight / 2 - 6, 0);
          if(this.timer > 7) {
            this.timer = 0;
            // After 8 banner frames the turn actually starts.
            if(this.playerTurn) {
              // If the last selected unit has been removed, the first live one takes over; every
              // removal passes through advanceTurn, which ends the battle first when none is live.
              if(this.units[this.unitIndex][4] == 1) {
                for(int i = 0; i < this.units.length; ++i) {
                  if(this.units[i][4] == 0) {
                    this.unitIndex = i;
                    break;
                  }
                }
              }

              setCursor(this.units[this.unitIndex][0], this.units[this.unitIndex][1]);
              ++this.turnCount;
              // The budget counts every row, removed ones too: three units give 6 * 3 = 18 points
              // even if one is gone.
              this.moveBudget = 6 * this.units.length;
              this.state = 1;
            } else {
              // Clears the marks so takeNextEnemy offers each live enemy one action in this enemy
              // phase.
              for(int i = 0; i < this.enemyTaken.length; ++i) {
                this.enemyTaken[i] = false;
              }

              this.moveBudget = 6 * this.enemies.length;
              this.state = 5;
            }
          }
        }
        break;
      }
      // Panel state: findUnitAtCursor picks the panel (0 menu, 1 own unit, 2 enemy) and also sets
      // unitIndex when the cursor is on a live unit.
      case 3:
        drawUnitsExceptCursor();
        drawPanel(findUnitAtCursor());
        break;
      // Move mode for the unit at the cursor. updateAdjacentTiles must run before
      // drawAttackMarkers and scrollMap, which both read attackRange; drawTurnCounter may hand the
      // turn to the enemy before scrollMap runs.
      case 4:
        drawUnitsExceptCursor();
        drawCursor();
        updateAdjacentTiles();
        drawAttackMarkers();
        drawTurnCounter();
        scrollMap();
        for(int i = 0; i < this.attackRange.length; ++i) {
          this.attackRange[i] = 0;
        }
        break;
      case 5:
        drawUnits(true);
        // An enemy is picked once timer passes 3; selectNextEnemy resets timer, so enemies without
        // a target are passed over about every 4 frames.
        if(this.timer > 3) {
          selectNextEnemy();
        }
        break;
      case 6:
        // One-frame step that restarts timer for the fight view.
        this.timer = 0;
        this.state = 7;
        break;
      case 7:
        drawBattleProgress();
        break;
      case 8:
        // Enemy walk: live units are drawn still; the walking enemy sits at the cursor, so it is
        // skipped below and drawn by moveAlongPath.
        for(int i = 0; i < this.units.length; ++i) {
          if(this.units[i][4] == 0) {
            drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, false, this.units[i][3]);
          }
        }

        for(int i = 0; i < this.enemies.length; ++i) {
          if(this.enemies[i][4] == 0 && (this.enemies[i][0] != this.cursorX || this.enemies[i][1] != this.cursorY)) {
            drawSprite(this.enemies[i][0] - this.cameraX, this.enemies[i][1] - this.cameraY, this.app.menuScene.generals[this.enemies[i][2]].template.kind, true, this.enemies[i][3]);
          }
        }

        moveAlongPath();
        break;
      case 9:
      case 10: {
        drawUnits(false);
        // texts[12] holds four 3-character formation names back to back; menuIndex picks one by
        // offset, so menuIndex 2 takes characters 6 to 8.
        String names = this.app.gameData.texts[12];
        this.app.drawBox(this.app.gameData.texts[13] + names.substring(this.menuIndex * 3, this.menuIndex * 3 + 3), 0, screenHeight - 15, screenWidth, 15);
        if(this.state == 9) {
          drawInfoBox(this.units, this.unitIndex, false);
          drawInfoBox(this.enemies, this.targetIndex, true);

          // Four formation icons 46 pixels apart from x = 4; the first three take 21-pixel frames
          // 0 to 2 of lineup3Image, the fourth reuses frame 1 through drawImageDirect.
          for(int image = 0; image < 4; ++image) {
            this.app.drawImageClipped(4 + 46 * image, 88, this.app.mainScene.lineup1Image.getWidth(), this.app.mainScene.lineup1Image.getHeight(), 0, 0, this.app.mainScene.lineup1Image);
            if(image != 3) {
              this.app.drawImageClipped(8 + 46 * image, 94, this.app.mainScene.lineup3Image.getWidth() / 3, this.app.mainScene.lineup3Image.getHeight(), image * 21, 0, this.app.mainScene.lineup3Image);
            } else {
              this.app.drawImageDirect(8 + 46 * image, 94, this.app.mainScene.lineup3Image.getWidth() / 3, this.app.mainScene.lineup3Image.getHeight(), 21, 0, this.app.mainScene.lineup3Image, 8192);
            }
          }

          // lineup2Image is drawn over the selected slot at the size of lineup1Image.
          this.app.drawImageClipped(4 + this.menuIndex * 46, 88, this.app.mainScene.lineup1Image.getWidth(), this.app.mainScene.lineup1Image.getHeight(), 0, 0, this.app.mainScene.lineup2Image);
        }

        if(this.state == 10) {
          // After confirm the strike slides from the cursor, where the attacking unit stands,
          // toward targetIndex's enemy; animateStrike then resolves the fight.
          animateStrike(this.cursorX, this.cursorY, this.enemies[this.targetIndex][0], this.enemies[this.targetIndex][1]);
        }
        break;
      }
      case 11:
        // Removal display: pieces whose general is in killedIds are left out here and blinked by
        // drawTargetLabels; after 10 frames their removed flag is set and the turn advances.
        for(int i = 0; i < this.units.length; ++i) {
          if(this.units[i][4] == 0 && (this.units[i][2] != this.killedIds[0])) {
            drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, false, this.units[i][3]);
          }
        }

        for(int i = 0; i < this.enemies.length; ++i) {
          if(this.enemies[i][4] == 0 && (this.enemies[i][2] != this.killedIds[1])) {
            drawSprite(this.enemies[i][0] - this.cameraX, this.enemies[i][1] - this.cameraY, this.app.menuScene.generals[this.enemies[i][2]].template.kind, false, this.enemies[i][3]);
          }
        }

        if(this.killedIds != null) {
          drawTargetLabels();
        }

        if(this.timer > 10) {
          this.timer = 0;
          if(this.killedIds[0] != -1) {
            for(int i = 0; i < this.units.length; ++i) {
              if(this.units[i][2] == this.killedIds[0]) {
                this.units[i][4] = 1;
                break;
              }
            }
          }

          if(this.killedIds[1] != -1) {
            for(int i = 0; i < this.enemies.length; ++i) {
              if(this.enemies[i][2] == this.killedIds[1]) {
                this.enemies[i][4] = 1;
                break;
              }
            }
          }

          advanceTurn();
        }
        break;
      case 13:
        // Retreat sequence: the first banner shows for 10 frames, a second one until timer 20,
        // then finishAction runs.
        if(this.timer < 10) {
          this.app.menuScene.drawTitle(this.app.gameData.texts[14], false);
        } else {
          // Without canSelectTarget the second banner is texts[18], with the target city's name
          // added in support battles.
          if(!this.canSelectTarget) {
            if(this.timer < 20) {
              String title = this.app.gameData.texts[18];
              if(this.isSupport) {
                title = title + this.app.menuScene.cities[this.app.menuScene.targetCity - 1].name + this.app.gameData.texts[17];
              }

              this.app.menuScene.drawTitle(title, false);
              return;
            }
          } else if(this.pendingTarget != -1 && this.timer < 20) {
            this.app.menuScene.drawTitle(this.app.menuScene.generals[this.units[this.pendingTarget][2]].label + this.app.gameData.texts[15], false);
            return;
          }

          finishAction();
        }
    }

  }

  /**
   * Player pieces are always drawn animated; animateEnemies controls only the enemy side.
   */
  private void drawUnits(boolean animateEnemies) {
    for(int i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0) {
        drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, true, this.units[i][3]);
      }
    }

    for(int i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0) {
        drawSprite(this.enemies[i][0] - this.cameraX, this.enemies[i][1] - this.cameraY, this.app.menuScene.generals[this.enemies[i][2]].template.kind, animateEnemies, this.enemies[i][3]);
      }
    }

  }

  /**
   * Leaves out whatever stands on the cursor tile, because drawCursor or the panel draws that
   * piece itself.
   */
  private void drawUnitsExceptCursor() {
    for(int i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0 && (this.units[i][0] != this.cursorX || this.units[i][1] != this.cursorY)) {
        drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, false, this.units[i][3]);
      }
    }

    for(int i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0 && (this.enemies[i][0] != this.cursorX || this.enemies[i][1] != this.cursorY)) {
        drawSprite(this.enemies[i][0] - this.cameraX, this.enemies[i][1] - this.cameraY, this.app.menuScene.generals[this.enemies[i][2]].template.kind, false, this.enemies[i][3]);
      }
    }

  }

  /**
   * Returns to the menu scene: state 1 with canSelectTarget, otherwise 14. targetCity and
   * cityIndex are 1-based. Surviving pieces on the side that lost the city take the city of the
   * winning side's first general.
   */
  private void finishAction() {
    this.app.menuScene.timer = 0;
    if(this.canSelectTarget) {
      // enemyPhase true here means no enemy was left; the target city passes to the player's
      // faction.
      if(this.enemyPhase && this.allowRetreat) {
        this.app.menuScene.cities[this.app.menuScene.targetCity - 1].owner = this.app.menuScene.playerFaction;

        // Each live unit's general takes the city of the general on enemies row 0, whether or not
        // that row is still live.
        for(int victories = 0; victories < this.units.length; ++victories) {
          if(this.units[victories][4] == 0) {
            this.app.menuScene.generals[this.units[victories][2]].city = this.app.menuScene.generals[this.enemies[0][2]].city;
          }
        }
      }

      ((Screen) this.app.menuScene).state = 1;
      // Generals of the current city are reloaded only while menuScene.turns is non-zero.
      if(this.app.menuScene.turns != 0) {
        this.app.menuScene.loadGeneralsFor(this.app.menuScene.cityIndex);
      }
    } else {
      if(this.isSupport) {
        // enemyPhase false is reached when no unit is left or after a retreat; the target city
        // then takes the owner of the city at cityIndex.
        if(!this.enemyPhase) {
          this.app.menuScene.cities[this.app.menuScene.targetCity - 1].owner = this.app.menuScene.cities[this.app.menuScene.cityIndex - 1].owner;

          // Each live enemy's general takes the city of the general on units row 0.
          for(int i = 0; i < this.enemies.length; ++i) {
            if(this.enemies[i][4] == 0) {
              this.app.menuScene.generals[this.enemies[i][2]].city = this.app.menuScene.generals[this.units[0][2]].city;
            }
          }
        }
      } else {
        // Outside support battles only the target city's generals are reloaded.
        this.app.menuScene.loadGeneralsFor(this.app.menuScene.targetCity);
      }

      ((Screen) this.app.menuScene).state = 14;
    }

    // loading is cleared before the transition, since exit plays the title music only while it is
    // false.
    this.loading = false;
    this.app.sceneManager.transitionTo(this, this.app.menuScene, true);
  }

  /**
   * Resets every live unit's value to 100. Without canSelectTarget every live unit gets faction -1
   * and -1 is returned. Otherwise, when there is more than one live unit and randomInt(0, 2)
   * returns 0, one live row is marked and returned for state 13 to name.
   */
  private byte pickTarget() {
    int readyCount = 0;

    // Live units are counted while their general's value is reset to 100.
    for(int i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0) {
        ++readyCount;
        this.app.menuScene.generals[this.units[i][2]].template.value = 100;
      }
    }

    if(!this.canSelectTarget) {
      for(int i = 0; i < this.units.length; ++i) {
        if(this.units[i][4] == 0) {
          this.app.menuScene.generals[this.units[i][2]].faction = -1;
        }
      }
      return -1;
    }

    // picked first counts among live rows only. Example: removed flags {1, 0, 0} give readyCount
    // 2; picked 0 meets removed row 0 and becomes 1, which is live, so the loop stops there.
    int picked = this.app.randomInt(0, readyCount - 1);
    // picked counts live rows only, so every destroyed row up to it moves it one row on.
    for(int i = 0; i <= picked; ++i) {
      if(this.units[i][4] != 0) {
        ++picked;
      }
    }
    // With one live unit the count test fails before the second roll and -1 is returned.
    if(readyCount > 1 && this.app.randomInt(0, 2) == 0) {
      this.app.menuScene.generals[this.units[picked][2]].faction = -1;
      return (byte)picked;
    }
    return -1;
  }

  private void drawTargetLabels() {
    if(this.killedIds[0] != -1) {
      for(int i = 0; i < this.units.length; ++i) {
        // The removed piece, left out by paint, is drawn only on even frames, so it blinks.
        if(this.units[i][4] == 0 && this.units[i][2] == this.killedIds[0] && this.timer % 2 == 0) {
          drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, true, this.units[i][3]);
        }
      }

      // The player side's loss goes in the bottom bar, the enemy side's in the top bar.
      this.app.drawBox(this.app.menuScene.generals[this.killedIds[0]].label + this.app.gameData.texts[0], 0, screenHeight - 12 - 3, screenWidth, 15);
    }

    if(this.killedIds[1] != -1) {
      for(int i = 0; i < this.enemies.length; ++i) {
        if(this.enemies[i][4] == 0 && this.enemies[i][2] == this.killedIds[1] && this.timer % 2 == 0) {
          drawSprite(this.enemies[i][0] - this.cameraX, this.enemies[i][1] - this.cameraY, this.app.menuScene.generals[this.enemies[i][2]].template.kind, true, this.enemies[i][3]);
        }
      }

      this.app.drawBox(null, 0, 0, screenWidth, 15);
      // Labels longer than two characters start 12 pixels further left, at screenWidth - 86.
      int i = screenWidth - 74;
      if(this.app.menuScene.generals[this.killedIds[1]].label.length() > 2) {
        i = screenWidth - 86;
      }

      this.app.graphics.drawString(this.app.menuScene.generals[this.killedIds[1]].label + this.app.gameData.texts[0], i, 1, 0);
    }

  }

  /**
   * Side-view fight, one call per frame in state 7: the player side marches in from the left and
   * the enemy side from the right, lost soldiers fly off after timer 14, the counts appear after
   * 17 and after 33 the view ends.
   */
  private void drawBattleProgress() {
    // shownTurnStep is the march step; it follows timer except during the opening hold below.
    this.shownTurnStep = this.timer;

    for(int x = 0; x < 3; ++x) {
      this.app.graphics.drawImage(this.app.mainScene.fightBkImage, x * 59, 0, 0);
    }

    // Losses are shown as soldiers: damage[1] * 100 for the enemy in the top bar and damage[0] *
    // 100 for the player at the bottom.
    if(this.timer > 17) {
      this.app.drawBox(null, 0, 0, screenWidth, 15);
      this.app.graphics.drawString(this.app.gameData.texts[1] + this.damage[1] * 100 + this.app.gameData.texts[3], screenWidth - 78, 1, 0);
      this.app.drawBox(this.app.gameData.texts[2] + this.damage[0] * 100 + this.app.gameData.texts[3], 0, screenHeight - 12 - 3, screenWidth, 15);
    }

    if(this.timer > 33) {
      this.timer = 0;
      // Without removals the turn moves on at once; otherwise state 11 shows them first.
      if(this.killedIds[0] == -1 && this.killedIds[1] == -1) {
        advanceTurn();
      } else {
        this.state = 11;
      }
    } else {
      int y;
      // Opening hold, once per fight: from timer 5 to 10 the step stays at 5, then timer drops
      // back to 5, so the march resumes at step 6 after seven frames at step 5.
      if(!this.introShown) {
        if(this.timer > 10) {
          this.timer = 5;
          this.shownTurnStep = 5;
          this.introShown = true;
        } else if(this.timer > 4) {
          this.shownTurnStep = 5;
        }
      }

      if(this.timer > 14) {
        ++this.animTicks;
      }

      // soldiers that are hit fly off the field
      for(y = 9; y >= 0; --y) {
        // Lost soldiers move only on frames where timer % 5 is not 0 and are not drawn on the
        // others.
        if(this.timer > 14 && this.timer % 5 != 0) {
          if(this.enemyHitMarks[y]) {
            if(this.hitX[y] == 0) {
              // Seeded from the soldier's marching x: step 15 and offset 8 give 225 / 4 + 40 = 56
              // + 40 = 96.
              this.hitX[y] = this.shownTurnStep * this.shownTurnStep / 4 + this.enemyAttackBonus[y] * 5;
            }

            if(this.hitY[y] == 0) {
              this.hitY[y] = 50 + y * 10;
            }

            // Each frame the left soldier drifts left by animTicks / 5 and rises by 4 - animTicks
            // * animTicks / 50: 4 pixels while animTicks is below 8, none at 15, and it falls once
            // that term passes 4, 3 pixels at animTicks 19.
            this.hitX[y] = this.hitX[y] - this.animTicks / 5;
            this.hitY[y] = this.hitY[y] - (4 - this.animTicks * this.animTicks / 50);
            this.app.drawImageDirect(this.hitX[y], this.hitY[y], 24, 24, 0, 0, this.app.mainScene.mapImage, 8192);
          }

          if(this.enemyCounterMarks[y]) {
            if(this.counterX[y] == 0) {
              // The right side mirrors this from the right edge: step 15 and offset 8 give
              // screenWidth - 20 - 40 - 32, and it drifts right.
              this.counterX[y] = screenWidth - 20 - this.enemyDefenseBonus[y] * 5 - this.shownTurnStep * this.shownTurnStep / 7;
            }

            if(this.counterY[y] == 0) {
              this.counterY[y] = 50 + y * 10;
            }

            this.counterX[y] = this.counterX[y] + this.animTicks / 5;
            this.counterY[y] = this.counterY[y] - (4 - this.animTicks * this.animTicks / 50);
            this.app.drawImageClipped(this.counterX[y], this.counterY[y], 24, 24, 41 * 24, 0, this.app.mainScene.mapImage);
          }
        }
      }

      // Soldiers still standing alternate between two frames every two ticks (timer / 2 % 2);
      // after timer 14 the lost ones are left out here because the loop above draws them.
      for(y = 0; y < 10; ++y) {
        if(this.timer > 14) {
          if(this.timer / 2 % 2 == 0) {
            if(!this.enemyHitMarks[y] && this.enemyAttackBonus[y] != -1) {
              this.app.drawImageDirect(this.shownTurnStep * this.shownTurnStep / 4 + this.enemyAttackBonus[y] * 5, 50 + y * 10, 24, 24, (26 - this.app.menuScene.generals[this.attackerType].template.kind) * 24, 0, this.app.mainScene.mapImage, 8192);
            }

            if(!this.enemyCounterMarks[y] && this.enemyDefenseBonus[y] != -1) {
              this.app.drawImageClipped(screenWidth - 20 - this.enemyDefenseBonus[y] * 5 - this.shownTurnStep * this.shownTurnStep / 7, 50 + y * 10, 24, 24, (15 + this.app.menuScene.generals[this.defenderType].template.kind) * 24, 0, this.app.mainScene.mapImage);
            }
          } else {
            if(!this.enemyHitMarks[y] && this.enemyAttackBonus[y] != -1) {
              this.app.drawImageDirect(this.shownTurnStep * this.shownTurnStep / 4 + this.enemyAttackBonus[y] * 5, 50 + y * 10, 24, 24, (25 - this.app.menuScene.generals[this.attackerType].template.kind) * 24, 0, this.app.mainScene.mapImage, 8192);
            }

            if(!this.enemyCounterMarks[y] && this.enemyDefenseBonus[y] != -1) {
              this.app.drawImageClipped(screenWidth - 20 - this.enemyDefenseBonus[y] * 5 - this.shownTurnStep * this.shownTurnStep / 7, 50 + y * 10, 24, 24, (15 + this.app.menuScene.generals[this.defenderType].template.kind + 1) * 24, 0, this.app.mainScene.mapImage);
            }
          }
        } else if(this.timer / 2 % 2 == 0) {
          if(this.enemyAttackBonus[y] != -1) {
            this.app.drawImageDirect(this.shownTurnStep * this.shownTurnStep / 4 + this.enemyAttackBonus[y] * 5, 50 + y * 10, 24, 24, (26 - this.app.menuScene.generals[this.attackerType].template.kind) * 24, 0, this.app.mainScene.mapImage, 8192);
          }

          if(this.enemyDefenseBonus[y] != -1) {
            this.app.drawImageClipped(screenWidth - 20 - this.enemyDefenseBonus[y] * 5 - this.shownTurnStep * this.shownTurnStep / 7, 50 + y * 10, 24, 24, (15 + this.app.menuScene.generals[this.defenderType].template.kind) * 24, 0, this.app.mainScene.mapImage);
          }
        } else {
          if(this.enemyAttackBonus[y] != -1) {
            this.app.drawImageDirect(this.shownTurnStep * this.shownTurnStep / 4 + this.enemyAttackBonus[y] * 5, 50 + y * 10, 24, 24, (25 - this.app.menuScene.generals[this.attackerType].template.kind) * 24, 0, this.app.mainScene.mapImage, 8192);
          }

          if(this.enemyDefenseBonus[y] != -1) {
            this.app.drawImageClipped(screenWidth - 20 - this.enemyDefenseBonus[y] * 5 - this.shownTurnStep * this.shownTurnStep / 7, 50 + y * 10, 24, 24, (15 + this.app.menuScene.generals[this.defenderType].template.kind + 1) * 24, 0, this.app.mainScene.mapImage);
          }
        }
      }
    }

  }

  /**
   * Chooses the next state after a fight: the battle ends when a side has no live piece, units
   * being checked first, so if both are empty enemyPhase is false.
   */
  private void advanceTurn() {
    int firstUnit = -1;
    for(int i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0) {
        firstUnit = i;
        break;
      }
    }

    if(firstUnit == -1) {
      this.enemyPhase = false;
      this.state = 12;
      return;
    }

    int firstEnemy = -1;
    for(int i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0) {
        firstEnemy = i;
        break;
      }
    }

    if(firstEnemy == -1) {
      this.enemyPhase = true;
      this.state = 12;
      return;
    }

    byte next;
    if(this.playerTurn) {
      // Player budget spent: playerTurn flips and state 0 glides the camera to the enemy before
      // the enemy banner.
      if(this.moveBudget <= 0) {
        this.playerTurn = false;
        this.timer = 0;
        next = 0;
      } else {
        // The unit that struck was removed, so the first live unit becomes current.
        if(this.units[this.unitIndex][4] == 1) {
          int nextUnit = 0;

          for(int i = 0; i < this.units.length; ++i) {
            if(this.units[i][4] == 0) {
              nextUnit = i;
              break;
            }
          }

          if(nextUnit == this.unitIndex) {
            this.enemyPhase = false;
            this.state = 12;
            return;
          }

          this.unitIndex = nextUnit;
        }

        setCursor(this.units[this.unitIndex][0], this.units[this.unitIndex][1]);
        next = 1;
      }
    } else if(this.moveBudget <= 0) {
      this.playerTurn = true;
      this.timer = 0;
      next = 0;
    } else {
      this.timer = 0;
      next = 5;
    }

    this.state = next;
  }

  /**
   * Order is up, down, left, right, matching scrollDirection 0 to 3. A positive value is the move
   * cost, -1 is an own unit and -2 an enemy. Off any edge of the map the cursor's own tile size
   * is used. Enemies are checked last.
   */
  private void updateAdjacentTiles() {
    // Pixel coordinates divide by 24 into tile indexes: a cursor at (48, 24) is column 2 of row 1,
    // so entry 0 reads row 0.
    if(this.cursorY / 24 == 0) {
      this.attackRange[0] = this.tiles[0][this.cursorX / 24].size;
    } else {
      this.attackRange[0] = this.tiles[this.cursorY / 24 - 1][this.cursorX / 24].size;
    }

    if(this.cursorY / 24 == this.tiles.length - 1) {
      this.attackRange[1] = this.tiles[this.cursorY / 24][this.cursorX / 24].size;
    } else {
      this.attackRange[1] = this.tiles[this.cursorY / 24 + 1][this.cursorX / 24].size;
    }

    if(this.cursorX / 24 == 0) {
      this.attackRange[2] = this.tiles[this.cursorY / 24][0].size;
    } else {
      this.attackRange[2] = this.tiles[this.cursorY / 24][this.cursorX / 24 - 1].size;
    }

    if(this.cursorX / 24 == this.tiles[0].length - 1) {
      this.attackRange[3] = this.tiles[this.cursorY / 24][this.cursorX / 24].size;
    } else {
      this.attackRange[3] = this.tiles[this.cursorY / 24][this.cursorX / 24 + 1].size;
    }

    int i;
    for(i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0 && (this.units[i][0] != this.cursorX || this.units[i][1] != this.cursorY)) {
        if(this.units[i][1] == this.cursorY - 24 && this.units[i][0] == this.cursorX) {
          this.attackRange[0] = -1;
        } else if(this.units[i][1] == this.cursorY + 24 && this.units[i][0] == this.cursorX) {
          this.attackRange[1] = -1;
        } else if(this.units[i][0] == this.cursorX - 24 && this.units[i][1] == this.cursorY) {
          this.attackRange[2] = -1;
        } else if(this.units[i][0] == this.cursorX + 24 && this.units[i][1] == this.cursorY) {
          this.attackRange[3] = -1;
        }
      }
    }

    for(i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0) {
        if(this.enemies[i][1] == this.cursorY - 24 && this.enemies[i][0] == this.cursorX) {
          this.attackRange[0] = -2;
        } else if(this.enemies[i][1] == this.cursorY + 24 && this.enemies[i][0] == this.cursorX) {
          this.attackRange[1] = -2;
        } else if(this.enemies[i][0] == this.cursorX - 24 && this.enemies[i][1] == this.cursorY) {
          this.attackRange[2] = -2;
        } else if(this.enemies[i][0] == this.cursorX + 24 && this.enemies[i][1] == this.cursorY) {
          this.attackRange[3] = -2;
        }
      }
    }

  }

  /**
   * Moves the enemy one path entry every 3 frames, writing each position into its row so the move
   * is real, and setCursor makes the camera follow. Entries up to path.length - 2 are walked: a
   * 4-entry path walks entries 0 to 2 during timer 0 to 8 and strikes from timer 9.
   */
  private void moveAlongPath() {
    if(this.timer / 3 < this.path.length - 1) {
      this.enemies[this.enemyIndex][0] = this.path[this.timer / 3][0];
      this.enemies[this.enemyIndex][1] = this.path[this.timer / 3][1];
      setCursor(this.enemies[this.enemyIndex][0], this.enemies[this.enemyIndex][1]);
      drawSprite(this.enemies[this.enemyIndex][0] - this.cameraX, this.enemies[this.enemyIndex][1] - this.cameraY, this.app.menuScene.generals[this.enemies[this.enemyIndex][2]].template.kind, true, this.enemies[this.enemyIndex][3]);
    } else {
      drawSprite(this.enemies[this.enemyIndex][0] - this.cameraX, this.enemies[this.enemyIndex][1] - this.cameraY, this.app.menuScene.generals[this.enemies[this.enemyIndex][2]].template.kind, true, this.enemies[this.enemyIndex][3]);
      // The strike runs from the stop tile toward the target tile each frame until animateStrike
      // resolves it.
      animateStrike(this.path[this.path.length - 2][0], this.path[this.path.length - 2][1], this.path[this.path.length - 1][0], this.path[this.path.length - 1][1]);
    }

  }

  /**
   * Returns {losses dealt by attacker, losses dealt back by defender} in hundreds of soldiers,
   * both at least 0, from the two generals' stored stats and a random roll; nothing is changed
   * here.
   */
  private byte[] calculateDamage(byte attacker, byte defender) {
    byte[] losses = new byte[2];
    byte kindBonus = 0;
    int formationBonus = 0;
    int attackerPowerTier = 0;
    int attackerArmorTier = 0;
    int defenderPowerTier = 0;
    int defenderArmorTier = 0;

    // Kind 20 against kind 22 and kind 22 against kind 24 add the attacker's template.delay to its
    // radius multiplier; other pairs add nothing.
    switch(this.app.menuScene.generals[attacker].template.kind) {
      case 20:
        if(this.app.menuScene.generals[defender].template.kind == 22) {
          kindBonus = this.app.menuScene.generals[attacker].template.delay;
        }
        break;
      case 22:
        if(this.app.menuScene.generals[defender].template.kind == 24) {
          kindBonus = this.app.menuScene.generals[attacker].template.delay;
        }
    }

    byte formation;
    // Player strikes use the formation chosen in state 9; enemy strikes use enemyTerrain as the
    // previous resolveAttack left it. -1 there matches no case and adds nothing, as does the
    // initial 0.
    if(this.playerTurn) {
      formation = this.menuIndex;
    } else {
      formation = this.enemyTerrain;
    }

    // formationBonus is added before the division by 100, so 150 is worth one and a half losses.
    switch(formation) {
      case 0:
        formationBonus = 0;
        break;
      case 1:
        formationBonus = 150;
        break;
      case 2:
        formationBonus = 50;
        break;
      case 3:
        formationBonus = 200;
    }

    // Tiers add 100 each in the formula: a stat of 99 gives attacker power tier 5, defender power
    // tier 4 and armor tier 3, above 94 gives 2, above 89 gives 1, lower gives 0.
    if(this.app.menuScene.generals[attacker].power == 99) {
      attackerPowerTier = 5;
    } else if(this.app.menuScene.generals[attacker].power > 94) {
      attackerPowerTier = 2;
    } else if(this.app.menuScene.generals[attacker].power > 89) {
      attackerPowerTier = 1;
    }

    if(this.app.menuScene.generals[defender].power == 99) {
      defenderPowerTier = 4;
    } else if(this.app.menuScene.generals[defender].power > 94) {
      defenderPowerTier = 2;
    } else if(this.app.menuScene.generals[defender].power > 89) {
      defenderPowerTier = 1;
    }

    if(this.app.menuScene.generals[attacker].armor == 99) {
      attackerArmorTier = 3;
    } else if(this.app.menuScene.generals[attacker].armor > 94) {
      attackerArmorTier = 2;
    } else if(this.app.menuScene.generals[attacker].armor > 89) {
      attackerArmorTier = 1;
    }

    if(this.app.menuScene.generals[defender].armor == 99) {
      defenderArmorTier = 3;
    } else if(this.app.menuScene.generals[defender].armor > 94) {
      defenderArmorTier = 2;
    } else if(this.app.menuScene.generals[defender].armor > 89) {
      defenderArmorTier = 1;
    }

    int k = 1;
    // Below 300 soldiers the rolls widen: k = 3 makes the attacker's roll randomInt(-1, 3) and the
    // defender's randomInt(-3, 1), against -1 to 1 otherwise.
    if(this.app.menuScene.generals[attacker].template.value < 300) {
      k = 3;
    }

    // Losses dealt by attacker, in whole hundreds. Example: value 500, radius 10, kindBonus 0,
    // formationBonus 150, equal tiers, power 80, defender armor 70, roll 0 gives (5*10 + 150 + 0 +
    // 160 - 140) / 100 = 2. value/100 is truncated first, so 599 counts as 5.
    losses[0] = (byte) ((this.app.menuScene.generals[attacker].template.value / 100 * (this.app.menuScene.generals[attacker].template.radius + kindBonus) + formationBonus + (attackerPowerTier - defenderArmorTier) * 100 + this.app.menuScene.generals[attacker].power * 2 - this.app.menuScene.generals[defender].armor * 2 + this.app.randomInt(-1, k) * 100) / 100);
    if(losses[0] < 0) {
      losses[0] = 0;
    }

    // Counter losses use the defender's own value and radius, with no kind bonus, formationBonus
    // lowered by 100 and the roll randomInt(-k, 1) in place of randomInt(-1, k).
    losses[1] = (byte) ((this.app.menuScene.generals[defender].template.value / 100 * this.app.menuScene.generals[defender].template.radius + (formationBonus - 100) + (defenderPowerTier - attackerArmorTier) * 100 + this.app.menuScene.generals[defender].power * 2 - this.app.menuScene.generals[attacker].armor * 2 + this.app.randomInt(-k, 1) * 100) / 100);
    if(losses[1] < 0) {
      losses[1] = 0;
    }

    return losses;
  }

  /**
   * Applies calculateDamage to both generals, records who fell in killedIds and lays out the
   * soldiers for the fight view; attacker is always the side that struck.
   */
  private void resolveAttack(byte attacker, byte defender) {
    byte[] losses = calculateDamage(attacker, defender);
    this.damage = new byte[2];
    this.killedIds = new byte[2];

    for(int i = 0; i < this.killedIds.length; ++i) {
      this.killedIds[i] = -1;
    }

    byte pL;
    byte symSlot;
    // pL becomes the player side's soldier count and symSlot the enemy side's, both value / 100
    // before losses, on either side's turn.
    if(this.playerTurn) {
      this.attackerType = attacker;
      this.defenderType = defender;
      pL = (byte)(this.app.menuScene.generals[attacker].template.value / 100);
      symSlot = (byte)(this.app.menuScene.generals[defender].template.value / 100);
      // Shown losses are capped at what each side had: a value of 300 with 5 losses shows 3.
      this.damage[0] = losses[1] > pL ? pL : losses[1];
      this.damage[1] = losses[0] > symSlot ? symSlot : losses[0];
    } else {
      this.attackerType = defender;
      this.defenderType = attacker;
      this.damage[0] = losses[0];
      this.damage[1] = losses[1];
      pL = (byte)(this.app.menuScene.generals[defender].template.value / 100);
      symSlot = (byte)(this.app.menuScene.generals[attacker].template.value / 100);
      this.damage[0] = losses[0] > pL ? pL : losses[0];
      this.damage[1] = losses[1] > symSlot ? symSlot : losses[1];
    }

    // The stored values lose the uncapped amount and may go below zero; at 0 or less the general
    // goes back to 100, gets faction -1 and is listed for removal.
    this.app.menuScene.generals[attacker].template.value -= losses[1] * 100;
    this.app.menuScene.generals[defender].template.value -= losses[0] * 100;
    if(this.app.menuScene.generals[this.attackerType].template.value <= 0) {
      this.app.menuScene.generals[this.attackerType].template.value = 100;
      this.app.menuScene.generals[this.attackerType].faction = -1;
      this.killedIds[0] = this.attackerType;
    }

    if(this.app.menuScene.generals[this.defenderType].template.value <= 0) {
      this.app.menuScene.generals[this.defenderType].template.value = 100;
      this.app.menuScene.generals[this.defenderType].faction = -1;
      this.killedIds[1] = this.defenderType;
    }

    // Fresh per-fight animation state; the -1 offsets set below mark empty rows.
    this.hitX = new int[10];
    this.counterX = new int[10];
    this.hitY = new int[10];
    this.counterY = new int[10];
    this.animTicks = 0;
    this.bonusCount = 0;
    this.bonusCount2 = 0;
    this.timer = 0;
    this.introShown = false;
    this.shownTurnStep = 0;
    this.enemyHitMarks = new boolean[10];
    this.enemyCounterMarks = new boolean[10];
    this.bonusCount = 0;
    this.bonusCount2 = 0;
    this.enemyAttackBonus = new int[10];
    this.enemyDefenseBonus = new int[10];

    for(int i = 0; i < this.enemyAttackBonus.length; ++i) {
      this.enemyAttackBonus[i] = -1;
      this.enemyDefenseBonus[i] = -1;
    }

    // Puts pL player soldiers on distinct random rows. The offset follows menuIndex: 0 repeats 2,
    // 8, 0, 6 by row % 4; 1 falls from 8 at row 0 to 0 at row 4 and rises to 10 at row 9; 2 is 2 *
    // row; 3 rises to 8 at rows 4 and 5 and falls to 0 at row 9.
    int placed = 0;
    int bank;
    while(placed != pL) {
      bank = this.app.randomInt(0, 9);
      if(this.enemyAttackBonus[bank] == -1) {
        switch(this.menuIndex) {
          case 0:
            if(bank % 4 == 0) {
              this.enemyAttackBonus[bank] = 2;
            } else if(bank % 4 == 1) {
              this.enemyAttackBonus[bank] = 8;
            } else if(bank % 4 == 2) {
              this.enemyAttackBonus[bank] = 0;
            } else if(bank % 4 == 3) {
              this.enemyAttackBonus[bank] = 6;
            }
            break;
          case 1:
            if(bank < 5) {
              this.enemyAttackBonus[bank] = 2 * (4 - bank);
            } else {
              this.enemyAttackBonus[bank] = 2 * (bank - 4);
            }
            break;
          case 2:
            this.enemyAttackBonus[bank] = 2 * bank;
            break;
          case 3:
            if(bank < 5) {
              this.enemyAttackBonus[bank] = 2 * bank;
            } else {
              this.enemyAttackBonus[bank] = 2 * (9 - bank);
            }
        }

        ++placed;
      }
    }

    placed = 0;
    // The enemy's layout is drawn at random once, on its first soldier, and stays -1 when the
    // enemy has no soldiers; calculateDamage reads it on the next enemy strike.
    this.enemyTerrain = -1;

    while(placed != symSlot) {
      bank = this.app.randomInt(0, 9);
      if(this.enemyDefenseBonus[bank] == -1) {
        if(this.enemyTerrain == -1) {
          this.enemyTerrain = (byte)this.app.randomInt(0, 3);
        }

        switch(this.enemyTerrain) {
          case 0:
            if(bank % 4 == 0) {
              this.enemyDefenseBonus[bank] = 2;
            } else if(bank % 4 == 1) {
              this.enemyDefenseBonus[bank] = 8;
            } else if(bank % 4 == 2) {
              this.enemyDefenseBonus[bank] = 0;
            } else if(bank % 4 == 3) {
              this.enemyDefenseBonus[bank] = 6;
            }
            break;
          case 1:
            if(bank < 5) {
              this.enemyDefenseBonus[bank] = 2 * (4 - bank);
            } else {
              this.enemyDefenseBonus[bank] = 2 * (bank - 4);
            }
            break;
          case 2:
            this.enemyDefenseBonus[bank] = 2 * bank;
            break;
          case 3:
            if(bank < 5) {
              this.enemyDefenseBonus[bank] = 2 * bank;
            } else {
              this.enemyDefenseBonus[bank] = 2 * (9 - bank);
            }
        }

        ++placed;
      }
    }

    // Marks damage[0] of the placed left rows as lost; the cap above keeps damage[0] at most pL,
    // the number of rows placed.
    while(this.bonusCount != this.damage[0]) {
      bank = this.app.randomInt(0, 9);
      if(!this.enemyHitMarks[bank] && this.enemyAttackBonus[bank] != -1) {
        this.enemyHitMarks[bank] = true;
        ++this.bonusCount;
      }
    }

    while(this.bonusCount2 != this.damage[1]) {
      bank = this.app.randomInt(0, 9);
      if(!this.enemyCounterMarks[bank] && this.enemyDefenseBonus[bank] != -1) {
        this.enemyCounterMarks[bank] = true;
        ++this.bonusCount2;
      }
    }

  }

  /**
   * Returns the first live enemy row not yet used in this enemy phase and marks it used, or -1
   * when none is left.
   */
  private int takeNextEnemy() {
    int nextEnemy = -1;

    for(int i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0 && !this.enemyTaken[i]) {
        nextEnemy = i;
        this.enemyTaken[i] = true;
        break;
      }
    }

    return nextEnemy;
  }

  private void selectNextEnemy() {
    byte target;
    int nextEnemy;
    // With every live enemy used, the turn goes back to the player through the state 0 glide.
    if((nextEnemy = takeNextEnemy()) == -1) {
      this.timer = 0;
      this.playerTurn = true;
      this.state = 0;
    } else {
      this.enemyIndex = nextEnemy;
      setCursor(this.enemies[this.enemyIndex][0], this.enemies[this.enemyIndex][1]);
      if((target = chooseAttackTarget()) != -1) {
        // target is a general index; the loop converts it to the units row kept in targetIndex.
        for(int i = 0; i < this.units.length; ++i) {
          if(this.units[i][4] == 0 && this.units[i][2] == target) {
            this.targetIndex = (byte)i;
            break;
          }
        }

        this.timer = 0;
        // Called again to rebuild path toward the chosen target, since chooseAttackTarget leaves
        // path from the last candidate it tested; the result is dropped because this target
        // already passed.
        canReach(target);
        // The walk costs one point per tile between the two ends: a 5-entry path has 3 steps and
        // takes 3 points; the strike's 5 follow in animateStrike.
        this.moveBudget = this.moveBudget - this.path.length + 2;
        this.state = 8;
      } else {
        // No target: this enemy stays used and state 5 tries the next one after the timer wait.
        this.timer = 0;
      }

    }
  }

  /**
   * True when a live piece of either side stands exactly on (x, y) in map pixels.
   */
  private boolean isOccupied(int x, int y) {
    for(int i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0 && this.units[i][0] == x && this.units[i][1] == y) {
        return true;
      }
    }

    for(int i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0 && this.enemies[i][0] == x && this.enemies[i][1] == y) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds this.path from enemyIndex's enemy to the live unit whose general is generalIndex, along
   * x first and then along y, one entry per 24 pixels, and reports whether every tile strictly
   * between the ends is free. It returns at the first blocked tile, leaving later entries zero;
   * with no match, row 0 is used.
   */
  private boolean canReach(int generalIndex) {
    int temp = 0;
    int index = 0;

    int moveAlongAxis;
    for(moveAlongAxis = 0; moveAlongAxis < this.units.length; ++moveAlongAxis) {
      if(this.units[moveAlongAxis][4] == 0 && this.units[moveAlongAxis][2] == generalIndex) {
        index = moveAlongAxis;
        break;
      }
    }

    // Length is the tile distance plus one: an enemy at (240, 96) and a unit at (168, 48) give (72
    // + 48) / 24 + 1 = 6 entries: (240,96), (216,96), (192,96), (168,96), (168,72), (168,48).
    this.path = new int[(Math.abs(this.enemies[this.enemyIndex][0] - this.units[index][0]) + Math.abs(this.enemies[this.enemyIndex][1] - this.units[index][1])) / 24 + 1][2];
    this.path[0][0] = this.enemies[this.enemyIndex][0];
    this.path[0][1] = this.enemies[this.enemyIndex][1];

    // walk horizontally first, then vertically
    for(moveAlongAxis = 1; moveAlongAxis < this.path.length; ++moveAlongAxis) {
      if(Math.abs(this.path[moveAlongAxis - 1][0] - this.units[index][0]) / 24 != 0) {
        ++temp;
        this.path[moveAlongAxis][1] = this.enemies[this.enemyIndex][1];
        if(this.enemies[this.enemyIndex][0] > this.units[index][0]) {
          this.path[moveAlongAxis][0] = this.enemies[this.enemyIndex][0] - moveAlongAxis * 24;
        } else {
          this.path[moveAlongAxis][0] = this.enemies[this.enemyIndex][0] + moveAlongAxis * 24;
        }
      } else {
        // Once x is lined up, temp is the index where the horizontal part ended and y counts on
        // from there.
        this.path[moveAlongAxis][0] = this.path[temp][0];
        if(this.enemies[this.enemyIndex][1] > this.units[index][1]) {
          this.path[moveAlongAxis][1] = this.enemies[this.enemyIndex][1] - (moveAlongAxis - temp) * 24;
        } else if(this.enemies[this.enemyIndex][1] < this.units[index][1]) {
          this.path[moveAlongAxis][1] = this.enemies[this.enemyIndex][1] + (moveAlongAxis - temp) * 24;
        } else if(this.enemies[this.enemyIndex][1] == this.units[index][1]) {
          this.path[moveAlongAxis][1] = this.enemies[this.enemyIndex][1];
        }
      }

      // The last entry is the target's own tile, so it is not tested.
      if(moveAlongAxis < this.path.length - 1 && isOccupied(this.path[moveAlongAxis][0], this.path[moveAlongAxis][1])) {
        return false;
      }
    }

    return true;
  }

  /**
   * The same x-then-y route as canReach between any two points, with no occupancy test and nothing
   * stored; moveUnitStep uses it for the camera glide.
   */
  private static int[][] buildPath(int enemy_screenX, int enemy_screenY, int party_screenX, int party_screenY) {
    int temp = 0;
    int[][] path = new int[(Math.abs(enemy_screenX - party_screenX) + Math.abs(enemy_screenY - party_screenY)) / 24 + 1][2];
    path[0][0] = enemy_screenX;
    path[0][1] = enemy_screenY;

    for(int i = 1; i < path.length; ++i) {
      if(Math.abs(path[i - 1][0] - party_screenX) / 24 != 0) {
        ++temp;
        path[i][1] = enemy_screenY;
        if(enemy_screenX > party_screenX) {
          path[i][0] = enemy_screenX - i * 24;
        } else {
          path[i][0] = enemy_screenX + i * 24;
        }
      } else {
        path[i][0] = path[temp][0];
        if(enemy_screenY > party_screenY) {
          path[i][1] = enemy_screenY - (i - temp) * 24;
        } else if(enemy_screenY < party_screenY) {
          path[i][1] = enemy_screenY + (i - temp) * 24;
        } else if(enemy_screenY == party_screenY) {
          path[i][1] = enemy_screenY;
        }
      }
    }

    return path;
  }

  /**
   * Picks a unit for enemyIndex's enemy and returns its general index, or -1. A unit qualifies
   * when its tile distance is below the budget share per live enemy plus randomInt(-4, 4) and
   * canReach finds a free route; with two or more, the lower value of the first two wins.
   */
  private byte chooseAttackTarget() {
    // Room for five candidates, in units order.
    byte[] ifLarge = new byte[]{-1, -1, -1, -1, -1};
    int j = 0;
    int num = 0;
    int avg = 0;

    int i;
    for(i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0) {
        ++avg;
      }
    }

    // Budget 18 with 3 live enemies gives 6 plus the roll, a limit of 2 to 10 tiles.
    // selectNextEnemy calls this only after taking a live enemy, so the count is at least 1.
    avg = this.moveBudget / avg + this.app.randomInt(-4, 4);

    for(i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0 && (num = Math.abs(this.enemies[this.enemyIndex][0] - this.units[i][0]) / 24 + Math.abs(this.enemies[this.enemyIndex][1] - this.units[i][1]) / 24) < avg && canReach(this.units[i][2])) {
        ifLarge[j] = (byte)this.units[i][2];
        ++j;
      }
    }

    if(j > 1) {
      for(i = 0; i < ifLarge.length; ++i) {
        if(ifLarge[i] != -1) {
          // Only the first two candidates are compared; a tie returns the second.
          if(this.app.menuScene.generals[ifLarge[i]].template.value < this.app.menuScene.generals[ifLarge[i + 1]].template.value) {
            return ifLarge[i];
          }

          return ifLarge[i + 1];
        }
      }

      return -1;
    } else {
      return ifLarge[0];
    }
  }

  /**
   * Ends the player turn through the state 0 glide when the budget is spent; otherwise shows
   * turnCount and the remaining budget in the bottom bar.
   */
  private void drawTurnCounter() {
    if(this.moveBudget <= 0) {
      this.playerTurn = false;
      this.timer = 0;
      this.state = 0;
    } else {
      this.app.drawBox(this.app.gameData.texts[4] + this.turnCount + this.app.gameData.texts[5] + this.moveBudget, 0, screenHeight - 15, screenWidth, 15);
    }

  }

  /**
   * Marks each neighbour: moveImage where a step is affordable, fightImage on an enemy when more
   * than 4 points are left, the same tests scrollMap applies.
   */
  private void drawAttackMarkers() {
    if(this.attackRange[0] > 0 && this.moveBudget >= this.attackRange[0]) {
      this.app.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - 24 - this.cameraY, 24, 24, 0, 0, this.app.mainScene.moveImage);
    } else if(this.attackRange[0] == -2 && this.moveBudget > 4) {
      this.app.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - 24 - this.cameraY, 24, 24, 0, 0, this.app.mainScene.fightImage);
    }

    if(this.attackRange[1] > 0 && this.moveBudget >= this.attackRange[1]) {
      this.app.drawImageClipped(this.cursorX - this.cameraX, this.cursorY + 24 - this.cameraY, 24, 24, 0, 0, this.app.mainScene.moveImage);
    } else if(this.attackRange[1] == -2 && this.moveBudget > 4) {
      this.app.drawImageClipped(this.cursorX - this.cameraX, this.cursorY + 24 - this.cameraY, 24, 24, 0, 0, this.app.mainScene.fightImage);
    }

    if(this.attackRange[2] > 0 && this.moveBudget >= this.attackRange[2]) {
      this.app.drawImageClipped(this.cursorX - 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.app.mainScene.moveImage);
    } else if(this.attackRange[2] == -2 && this.moveBudget > 4) {
      this.app.drawImageClipped(this.cursorX - 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.app.mainScene.fightImage);
    }

    if(this.attackRange[3] > 0 && this.moveBudget >= this.attackRange[3]) {
      this.app.drawImageClipped(this.cursorX + 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.app.mainScene.moveImage);
    } else if(this.attackRange[3] == -2 && this.moveBudget > 4) {
      this.app.drawImageClipped(this.cursorX + 24 - this.cameraX, this.cursorY - this.cameraY, 24, 24, 0, 0, this.app.mainScene.fightImage);
    }

  }

  /**
   * Returns 0 for an empty cursor tile, otherwise the layer of the piece there plus one, so 1 for
   * a unit and 2 for an enemy. Finding a unit also makes it unitIndex, which move mode relies on.
   */
  private int findUnitAtCursor() {
    int index = 0;

    int i;
    for(i = 0; i < this.units.length; ++i) {
      if(this.units[i][4] == 0 && this.units[i][0] == this.cursorX && this.units[i][1] == this.cursorY) {
        index = this.units[i][3] + 1;
        this.unitIndex = i;
        break;
      }
    }

    for(i = 0; i < this.enemies.length; ++i) {
      if(this.enemies[i][4] == 0 && this.enemies[i][0] == this.cursorX && this.enemies[i][1] == this.cursorY) {
        index = this.enemies[i][3] + 1;
        break;
      }
    }

    return index;
  }

  private void drawUnitInfo(int[][] toUse, int index) {
    drawSprite(toUse[index][0] - this.cameraX, toUse[index][1] - this.cameraY, this.app.menuScene.generals[toUse[index][2]].template.kind, true, toUse[index][3]);
    this.app.drawBox(this.app.gameData.texts[4] + this.turnCount + this.app.gameData.texts[5] + this.moveBudget, 0, screenHeight - 15, screenWidth, 15);
    drawInfoBox(toUse, index, true);
  }

  private void drawInfoBox(int[][] toUse, int index, boolean rightDraw) {
    // p1 - x coordinate of the panel background
    int p1 = screenWidth - 58;

    // p2 - x coordinate of the text lines
    int p2 = screenWidth - 50;
    // rightDraw false moves the panel to the left edge, as state 9 does for the attacking unit.
    if(!rightDraw) {
      p1 = -10;
      p2 = 7;
    }

    this.app.drawRoundButton(null, p1, -10, 68, 74, 16, 4);
    this.app.graphics.drawString(this.app.menuScene.generals[toUse[index][2]].label, p2, 2, 0);
    this.app.graphics.drawString(this.app.gameData.texts[6] + this.app.menuScene.generals[toUse[index][2]].power, p2, 17, 0);
    this.app.graphics.drawString(this.app.gameData.texts[7] + this.app.menuScene.generals[toUse[index][2]].armor, p2, 32, 0);
    this.app.graphics.drawString(this.app.menuScene.generals[toUse[index][2]].template.value + this.app.gameData.texts[3], p2, 47, 0);
  }

  /**
   * Draws tiles from the camera's column and row up to, not including, cameraRight / 24 and
   * cameraBottom / 24, starting at a negative offset when the camera is off a tile edge. Example:
   * cameraX 48 draws columns 2 to 9 from x = 0.
   */
  private void drawTiles() {
    int startColumn = this.cameraX / 24;
    int stopColumn = this.cameraRight / 24;
    int startRow = this.cameraY / 24;
    int stopRow = this.cameraBottom / 24;
    int x = startColumn * 24 - this.cameraX;
    int y = startRow * 24 - this.cameraY;
    int temp;

    for(int row = startRow; row < stopRow; ++row) {
      temp = x;

      for(int column = startColumn; column < stopColumn; ++column) {
        this.app.drawImageClipped(temp, y, 24, 24, this.tiles[row][column].type * 24, 0, this.app.mainScene.mapImage);
        temp += 24;
      }

      y += 24;
    }

  }

  /**
   * mode true glides from enemyIndex's enemy to unitIndex's unit, before the player's turn; false
   * goes the other way. The route is rebuilt each frame and timer picks the entry; past the end,
   * state 2 shows the banner.
   */
  private void moveUnitStep(boolean mode) {
    int enemy_screenX;
    int enemy_screenY;
    int party_screenX;
    int party_screenY;
    if(!mode) {
      enemy_screenX = this.units[this.unitIndex][0];
      enemy_screenY = this.units[this.unitIndex][1];
      party_screenX = this.enemies[this.enemyIndex][0];
      party_screenY = this.enemies[this.enemyIndex][1];
    } else {
      enemy_screenX = this.enemies[this.enemyIndex][0];
      enemy_screenY = this.enemies[this.enemyIndex][1];
      party_screenX = this.units[this.unitIndex][0];
      party_screenY = this.units[this.unitIndex][1];
    }

    int[][] steps = buildPath(enemy_screenX, enemy_screenY, party_screenX, party_screenY);
    if(this.timer < steps.length) {
      setCursor(steps[this.timer][0], steps[this.timer][1]);
    } else {
      this.timer = 0;
      this.state = 2;
    }

  }

  /**
   * layer picks the sprite set (0 player, 1 enemy), and only kinds 20, 22 and 24 draw anything.
   * With animate set, the alternate frame shows on ticks where timer % 4 is 0 or 3.
   */
  private void drawSprite(int x, int y, byte imgId, boolean animate, int layer) {
    switch(layer) {
      case 0:
        switch(imgId) {
          case 20:
            if(!animate) {
              this.app.drawImageDirect(x, y, 24, 24, 144, 0, this.app.mainScene.mapImage, 8192);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageDirect(x, y, 24, 24, 120, 0, this.app.mainScene.mapImage, 8192);
            } else {
              this.app.drawImageDirect(x, y, 24, 24, 144, 0, this.app.mainScene.mapImage, 8192);
            }
            break;
          case 21:
          case 23:
          default:
            return;
          case 22:
            if(!animate) {
              this.app.drawImageDirect(x, y, 24, 24, 96, 0, this.app.mainScene.mapImage, 8192);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageDirect(x, y, 24, 24, 72, 0, this.app.mainScene.mapImage, 8192);
            } else {
              this.app.drawImageDirect(x, y, 24, 24, 96, 0, this.app.mainScene.mapImage, 8192);
            }
            break;
          case 24:
            if(!animate) {
              this.app.drawImageDirect(x, y, 24, 24, 24, 0, this.app.mainScene.mapImage, 8192);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageDirect(x, y, 24, 24, 48, 0, this.app.mainScene.mapImage, 8192);
            } else {
              this.app.drawImageDirect(x, y, 24, 24, 24, 0, this.app.mainScene.mapImage, 8192);
            }
        }
        break;
      case 1:
        switch(imgId) {
          case 20:
            if(!animate) {
              this.app.drawImageClipped(x, y, 24, 24, 840, 0, this.app.mainScene.mapImage);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageClipped(x, y, 24, 24, 864, 0, this.app.mainScene.mapImage);
            } else {
              this.app.drawImageClipped(x, y, 24, 24, 840, 0, this.app.mainScene.mapImage);
            }
            break;
          case 21:
          case 23:
          default:
            return;
          case 22:
            if(!animate) {
              this.app.drawImageClipped(x, y, 24, 24, 888, 0, this.app.mainScene.mapImage);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageClipped(x, y, 24, 24, 912, 0, this.app.mainScene.mapImage);
            } else {
              this.app.drawImageClipped(x, y, 24, 24, 888, 0, this.app.mainScene.mapImage);
            }
            break;
          case 24:
            if(!animate) {
              this.app.drawImageClipped(x, y, 24, 24, 960, 0, this.app.mainScene.mapImage);
            } else if(this.timer % 4 != 1 && this.timer % 4 != 2) {
              this.app.drawImageClipped(x, y, 24, 24, 936, 0, this.app.mainScene.mapImage);
            } else {
              this.app.drawImageClipped(x, y, 24, 24, 960, 0, this.app.mainScene.mapImage);
            }
        }
    }

  }

  /**
   * In move mode the selected unit itself blinks, hidden when timer % 5 is 0; elsewhere the cursor
   * alternates every 3 ticks between the two 24-pixel frames of selectImage.
   */
  private void drawCursor() {
    if(this.state == 4) {
      for(int i = 0; i < this.units.length; ++i) {
        if(this.units[i][4] == 0 && this.units[i][0] == this.cursorX && this.units[i][1] == this.cursorY) {
          if(this.timer % 5 != 0) {
            drawSprite(this.units[i][0] - this.cameraX, this.units[i][1] - this.cameraY, this.app.menuScene.generals[this.units[i][2]].template.kind, true, this.units[i][3]);
          }
          break;
        }
      }

    } else {
      this.app.drawImageClipped(this.cursorX - this.cameraX, this.cursorY - this.cameraY, 24, 24, this.timer / 3 % 2 * 24, 0, this.app.mainScene.selectImage);
    }
  }

  /**
   * Applies scrollDirection once per frame in states 1 and 4. In state 4 a step moves unit and
   * cursor together and pays the tile's cost; stepping onto an enemy with 5 or more points stores
   * it as targetIndex and opens the formation choice without moving; any other blocked step
   * returns before cursor or camera move.
   */
  private void scrollMap() {
    switch(this.scrollDirection) {
      case 0:
        if(this.cursorY > 0) {
          if(this.state == 4) {
            if(this.attackRange[0] > 0 && this.moveBudget >= this.attackRange[0]) {
              this.moveBudget -= this.attackRange[0];
              // The unit's row moves first, so it still matches the cursor once the cursor moves
              // below.
              this.units[this.unitIndex][1] = this.cursorY - this.scrollStep;
            } else {
              if(this.attackRange[0] != -2 || this.moveBudget < 5) {
                return;
              }

              for(int pitchScale = 0; pitchScale < this.enemies.length; ++pitchScale) {
                if(this.enemies[pitchScale][4] == 0 && this.enemies[pitchScale][0] == this.cursorX && this.enemies[pitchScale][1] == this.cursorY - this.scrollStep) {
                  this.targetIndex = (byte)pitchScale;
                  break;
                }
              }

              this.state = 9;
              return;
            }
          }

          this.cursorY -= this.scrollStep;
        }

        // At the map edge the cursor stays put but this camera check still runs; the camera
        // follows once the cursor comes within screenHeight / 2 - 24 of the view's top, never
        // above 0.
        if(this.cursorY - this.cameraY < screenHeight / 2 - 24) {
          this.cameraY -= this.scrollStep;
          if(this.cameraY < 0) {
            this.cameraY = 0;
          }

          this.cameraBottom = (short)(this.cameraY + 216);
        }
        break;
      case 1:
        if(this.cursorY < this.mapHeight - 24) {
          if(this.state == 4) {
            if(this.attackRange[1] > 0 && this.moveBudget >= this.attackRange[1]) {
              this.moveBudget -= this.attackRange[1];
              this.units[this.unitIndex][1] = this.cursorY + this.scrollStep;
            } else {
              if(this.attackRange[1] != -2 || this.moveBudget < 5) {
                return;
              }

              for(int pitchScale = 0; pitchScale < this.enemies.length; ++pitchScale) {
                if(this.enemies[pitchScale][4] == 0 && this.enemies[pitchScale][0] == this.cursorX && this.enemies[pitchScale][1] == this.cursorY + this.scrollStep) {
                  this.targetIndex = (byte)pitchScale;
                  break;
                }
              }

              this.state = 9;
              return;
            }
          }

          this.cursorY += this.scrollStep;
        }

        if(this.cursorY - this.cameraY > screenHeight / 2) {
          this.cameraY += this.scrollStep;
          // At the bottom the camera stops scrollPadY pixels past mapHeight - 216.
          if(this.cameraY > this.mapHeight - 216) {
            this.cameraY = (short)(this.mapHeight - 216 + this.scrollPadY);
          }

          this.cameraBottom = (short)(this.cameraY + 216);
        }
        break;
      case 2:
        if(this.cursorX > 0) {
          if(this.state == 4) {
            if(this.attackRange[2] > 0 && this.moveBudget >= this.attackRange[2]) {
              this.moveBudget -= this.attackRange[2];
              this.units[this.unitIndex][0] = this.cursorX - this.scrollStep;
            } else {
              if(this.attackRange[2] != -2 || this.moveBudget < 5) {
                return;
              }

              for(int pitchScale = 0; pitchScale < this.enemies.length; ++pitchScale) {
                if(this.enemies[pitchScale][4] == 0 && this.enemies[pitchScale][0] == this.cursorX - this.scrollStep && this.enemies[pitchScale][1] == this.cursorY) {
                  this.targetIndex = (byte)pitchScale;
                  break;
                }
              }

              this.state = 9;
              return;
            }
          }

          this.cursorX -= this.scrollStep;
        }

        if(this.cursorX - this.cameraX < screenWidth / 2 - 24) {
          this.cameraX -= this.scrollStep;
          if(this.cameraX < 0) {
            this.cameraX = 0;
          }

          this.cameraRight = (short)(this.cameraX + 192);
        }
        break;
      case 3:
        if(this.cursorX < this.mapWidth - 24) {
          if(this.state == 4) {
            if(this.attackRange[3] > 0 && this.moveBudget >= this.attackRange[3]) {
              this.moveBudget -= this.attackRange[3];
              this.units[this.unitIndex][0] = this.cursorX + this.scrollStep;
            } else {
              if(this.attackRange[3] != -2 || this.moveBudget < 5) {
                return;
              }

              for(int pitchScale = 0; pitchScale < this.enemies.length; ++pitchScale) {
                if(this.enemies[pitchScale][4] == 0 && this.enemies[pitchScale][0] == this.cursorX + this.scrollStep && this.enemies[pitchScale][1] == this.cursorY) {
                  this.targetIndex = (byte)pitchScale;
                  break;
                }
              }

              this.state = 9;
              return;
            }
          }

          this.cursorX += this.scrollStep;
        }

        if(this.cursorX - this.cameraX > screenWidth / 2) {
          this.cameraX += this.scrollStep;
          if(this.cameraX > this.mapWidth - 192) {
            this.cameraX = (short)(this.mapWidth - 192 + this.scrollPadX);
          }

          this.cameraRight = (short)(this.cameraX + 192);
        }
    }

  }

  /**
   * panelId comes from findUnitAtCursor: 0 shows the battle menu with its arrow 15 pixels per
   * entry, 1 the own unit with its move and fight markers, 2 the enemy at the cursor.
   */
  private void drawPanel(int panelId) {
    int i;
    switch(panelId) {
      case 0:
        this.app.drawRoundButton(null, screenWidth - 58, -10, 68, this.app.gameData.battleMenu.length * 15 + 14, 16, 4);
        this.app.drawImageClipped(screenWidth - 56, 4 + 15 * this.menuSelection, this.app.mainScene.arrow3Image.getWidth(), this.app.mainScene.arrow3Image.getHeight(), 0, 0, this.app.mainScene.arrow3Image);
        this.app.drawBox(this.app.gameData.texts[4] + this.turnCount + this.app.gameData.texts[5] + this.moveBudget, 0, screenHeight - 15, screenWidth, 15);

        for(i = 0; i < this.app.gameData.battleMenu.length; ++i) {
          this.app.graphics.drawString(this.app.gameData.battleMenu[i], screenWidth - 50, 2 + 15 * i, 0);
        }

        return;
      case 1:
        updateAdjacentTiles();
        drawAttackMarkers();

        // Cleared as in state 4 so the codes do not outlive this frame.
        for(i = 0; i < this.attackRange.length; ++i) {
          this.attackRange[i] = 0;
        }

        drawUnitInfo(this.units, this.unitIndex);
        return;
      case 2:
        int enemyIndex = 0;

        for(i = 0; i < this.enemies.length; ++i) {
          if(this.enemies[i][4] == 0 && this.enemies[i][0] == this.cursorX && this.enemies[i][1] == this.cursorY) {
            enemyIndex = i;
            break;
          }
        }

        drawUnitInfo(this.enemies, enemyIndex);
    }

  }

  /**
   * Puts the camera 72 pixels, three tiles, up and left of the cursor, clamped to 0 at the near
   * edges and to the padded limit at the far ones. Example: a cursor at (48, 24) gives camera (0,
   * 0).
   */
  private void setCursor(int screenX, int screenY) {
    this.cursorX = (short)screenX;
    this.cursorY = (short)screenY;
    this.cameraX = (short)(this.cursorX - 72);
    this.cameraY = (short)(this.cursorY - 72);
    if(this.cameraX < 0) {
      this.cameraX = 0;
    } else if(this.cameraX > this.mapWidth - 192) {
      this.cameraX = (short)(this.mapWidth - 192 + this.scrollPadX);
    }

    if(this.cameraY < 0) {
      this.cameraY = 0;
    } else if(this.cameraY > this.mapHeight - 216) {
      this.cameraY = (short)(this.mapHeight - 216 + this.scrollPadY);
    }

    this.cameraRight = (short)(this.cameraX + 192);
    this.cameraBottom = (short)(this.cameraY + 216);
  }

  /**
   * Slides fightImage 5 pixels per frame from (sx, sy) toward (x, y), a vertical difference taking
   * precedence. On the fourth call it vibrates, clears path, charges 5 points, resolves the fight
   * between the current attacker and targetIndex and enters state 6.
   */
  private void animateStrike(int sx, int sy, int x, int y) {
    int direction = 0; // 0 NORTH, 1 SOUTH, 2 WEST, 3 EAST
    int tempstep;

    ++this.frameCount;
    if(y < sy) {
      direction = 0;
    } else if(y > sy) {
      direction = 1;
    } else if(x < sx) {
      direction = 2;
    } else if(x > sx) {
      direction = 3;
    }

    int offsetX = 0;
    int offsetY = 0;
    switch(direction) {
      case 0:
        offsetY = -this.frameCount * 5;
        break;
      case 1:
        offsetY = this.frameCount * 5;
        break;
      case 2:
        tempstep = -this.frameCount;
        offsetX = tempstep * 5;
        break;
      case 3:
        tempstep = this.frameCount;
        offsetX = tempstep * 5;
    }

    this.app.drawImageClipped(sx - this.cameraX + offsetX, sy - this.cameraY + offsetY, this.app.mainScene.fightImage.getWidth(), this.app.mainScene.fightImage.getHeight(), 0, 0, this.app.mainScene.fightImage);
    if(this.frameCount > 3) {
      // Any exception from the vibration is swallowed so the fight still resolves.
      try {
        DeviceControl.startVibra(50, 500L);
      } catch (Exception ignored) {
      }

      this.frameCount = 0;
      this.path = null;
      this.timer = 0;
      this.moveBudget -= 5;
      if(this.playerTurn) {
        resolveAttack((byte)this.units[this.unitIndex][2], (byte)this.enemies[this.targetIndex][2]);
      } else {
        resolveAttack((byte)this.enemies[this.enemyIndex][2], (byte)this.units[this.targetIndex][2]);
      }

      this.state = 6;
    }

  }

  /**
   * Loads the map of menuScene.targetCity and places both sides; state 0 then glides from enemy
   * row 0 to unit row 0 before the first banner.
   */
  public final void enter() {
    this.level = new StageLoader(this.app.menuScene.targetCity);
    this.tiles = this.level.loadMap();
    this.level.close();
    // Width and height are read after close() as tile counts; times 24 they are the map size in
    // pixels.
    this.mapWidth = (short)(this.level.width * 24);
    this.mapHeight = (short)(this.level.height * 24);
    this.state = 0;
    this.scrollDirection = 4;
    this.playerTurn = true;
    // Zero until the state 2 banner hands out 6 per row.
    this.moveBudget = 0;
    this.unitTypes = this.app.menuScene.generalIds;
    this.enemyTypes = this.app.menuScene.getCandidates();
    this.units = null;
    this.enemies = null;
    this.units = new int[this.unitTypes.length][5];
    this.enemies = new int[this.enemyTypes.length][5];
    this.enemyTaken = new boolean[this.enemyTypes.length];
    // Units stand in column 1 from a random row; from the fourth on each moves one column right
    // and one row back. Example: startRow 5 puts units 0 to 2 at y 120, 144 and 168, unit 3 at
    // (48, 144) and unit 4 at (72, 168).
    int startRow = this.app.randomInt(1, 11);

    int y;
    for(y = 0; y < this.unitTypes.length; ++y) {
      if(y < 3) {
        this.units[y] = new int[]{24, (startRow + y) * 24, this.unitTypes[y], 0, 0};
      } else {
        this.units[y] = new int[]{(1 + (y - 2)) * 24, (startRow + (y - 2)) * 24, this.unitTypes[y], 0, 0};
      }
    }

    startRow = this.app.randomInt(4, 13);

    // Enemies mirror this in column width - 2, stacking upward from their own random row.
    for(y = 0; y < this.enemyTypes.length; ++y) {
      if(y < 3) {
        this.enemies[y] = new int[]{(this.level.width - 2) * 24, (startRow - y) * 24, this.enemyTypes[y], 1, 0};
      } else {
        this.enemies[y] = new int[]{(this.level.width - 2 - (y - 2)) * 24, (startRow - (y - 2)) * 24, this.enemyTypes[y], 1, 0};
      }
    }

    this.level = null;
    this.turnCount = 0;
    this.timer = 0;
    this.frameCount = 0;
    this.attackRange = new int[4];
    this.unitIndex = 0;
    this.enemyIndex = 0;
  }

  /**
   * Music resumes on titleScene only when loading is false. Only menu option 3 leaves with loading
   * set.
   */
  public final void exit() {
    this.tiles = null;

    try {
      if(this.app != null) {
        this.app.clearImages();
      }

      SoundPlayer.stopAndReset();
      if(!this.loading) {
        this.app.titleScene.music.play(0, true);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }

  }

  /**
   * Key codes: -1 or 2 up, -2 or 8 down, -3 or 4 left, -4 or 6 right, -5, -6 or 5 confirm and -7
   * back; direction keys only set scrollDirection for scrollMap.
   */
  public final void keyPressed(int key) {
    switch(this.state) {
      case 1:
      case 4:
        switch(key) {
          case -7:
            if(this.state == 4) {
              this.state = 1;
            }
            return;
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            if(this.state == 1) {
              this.menuSelection = 0;
              this.state = 3;
            } else if(this.state == 4) {
              this.state = 1;
            }
            return;
          case -4:
          case Canvas.KEY_NUM6:
            this.scrollDirection = 3;
            return;
          case -3:
          case Canvas.KEY_NUM4:
            this.scrollDirection = 2;
            return;
          case -2:
          case Canvas.KEY_NUM8:
            this.scrollDirection = 1;
            return;
          case -1:
          case Canvas.KEY_NUM2:
            this.scrollDirection = 0;
            return;
          default:
            return;
        }
      case 3:
        // The panel under the cursor decides what the keys do; the call also updates unitIndex.
        switch(findUnitAtCursor()) {
          case 0:
            switch(key) {
              case -7:
                this.state = 1;
                return;
              case -6:
              case -5:
              case Canvas.KEY_NUM5:
                // Menu choices: 0 closes, 1 ends the turn through the glide to the enemy, 2
                // retreats via pickTarget and state 13, 3 leaves for a new title screen.
                switch(this.menuSelection) {
                  case 0:
                    this.state = 1;
                    return;
                  case 1:
                    this.timer = 0;
                    this.playerTurn = false;
                    this.state = 0;
                    return;
                  case 2:
                    this.pendingTarget = pickTarget();
                    this.enemyPhase = false;
                    this.timer = 0;
                    this.state = 13;
                    return;
                  case 3:
                    this.loading = true;
                    SoundPlayer.stopAndReset();
                    // Each repaint and serviceRepaints pair forces a frame at once, the first
                    // showing the loading text before the title screen is built.
                    this.app.repaint(0, 0, screenWidth, screenHeight);
                    this.app.serviceRepaints();
                    this.app.titleScene = new TitleScreen(this.app);
                    this.app.sceneManager.transitionTo(this, this.app.titleScene, true);
                    this.app.repaint(0, 0, screenWidth, screenHeight);
                    this.app.serviceRepaints();
                    return;
                  default:
                    return;
                }
              case -2:
              case Canvas.KEY_NUM8:
                if(this.menuSelection == this.app.gameData.battleMenu.length - 1) {
                  this.menuSelection = 0;
                } else {
                  ++this.menuSelection;
                }
                return;
              case -1:
              case Canvas.KEY_NUM2:
                if(this.menuSelection == 0) {
                  this.menuSelection = this.app.gameData.battleMenu.length - 1;
                } else {
                  --this.menuSelection;
                }
                return;
              default:
                return;
            }
          case 1:
            // Any key on an own unit enters move mode; a direction key also sets the direction of
            // the first step.
            this.state = 4;
            switch(key) {
              case -7:
                this.state = 1;
                return;
              case -4:
              case Canvas.KEY_NUM6:
                this.scrollDirection = 3;
                return;
              case -3:
              case Canvas.KEY_NUM4:
                this.scrollDirection = 2;
                return;
              case -2:
              case Canvas.KEY_NUM8:
                this.scrollDirection = 1;
                return;
              case -1:
              case Canvas.KEY_NUM2:
                this.scrollDirection = 0;
                return;
              default:
                return;
            }
          case 2:
            // 53 is the value of Canvas.KEY_NUM5; back or confirm closes the enemy panel.
            if(key != -7 && key != -6 && key != 53 && key != -5) {
              return;
            }

            this.state = 1;
            return;
          default:
            return;
        }
      case 9:
        switch(key) {
          case -7:
            this.state = 4;
            return;
          case -6:
          case -5:
          case Canvas.KEY_NUM5:
            this.state = 10;
            return;
          case -4:
          case Canvas.KEY_NUM6:
            // Left and right cycle the four formations with wrap-around.
            if(this.menuIndex == 3) {
              this.menuIndex = 0;
            } else {
              ++this.menuIndex;
            }
            return;
          case -3:
          case Canvas.KEY_NUM4:
            if(this.menuIndex == 0) {
              this.menuIndex = 3;
            } else {
              --this.menuIndex;
            }
            return;
          default:
            return;
        }
      default:
        break;
    }

  }

  public final void pause() {
    // 4 matches no direction, so scrolling stops while paused.
    this.scrollDirection = 4;
  }
}
