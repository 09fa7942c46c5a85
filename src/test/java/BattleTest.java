/*
 * Runs a battle through the real key paths and checks movement costs, attacks, clashes, losses,
 * the battle menu and the music. startBattle starts a phone with draws fixed at 1, enters phase 1,
 * presses the attack keys and waits for the player's first turn. It also stores the BattleScreen
 * that the tests then change, moving enemies or lowering troops to force a case. The draws are
 * re-seeded right before each clash so the clash repeats exactly. The game's state numbers checked
 * are 1 (the player picks), 3, 4 (moving), 9 (attack), 7 (clash), 12 (result) and 13 (retreat).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * A battle, started as the player starts it: city 1's two generals (0 and 1) attack
 * city 5, held by generals 18 and 19. With the draws fixed at 1 the units stand at (24,48) and
 * (24,72) and the enemies at (432,120) and (432,96). A clash places its soldiers in random free
 * rows, so before one the draws are seeded instead.
 */
public class BattleTest
{
    private Phone phone;
    private GameCanvas game;
    private CityScreen city;
    private BattleScreen battle;

    /**
     * The key sequence is the attack command from city 1's phase 1 menu: target city 5, choose
     * both generals, confirm.
     */
    private void startBattle()
    {
        phone = Phone.start();
        game = phone.canvas;
        game.random = Phone.fixed(1);
        city = phone.newGame(0);
        phone.toPhase(city, 1);
        phone.press(50);
        phone.press(-5);
        phone.press(-5);
        phone.press(-2);
        phone.press(-5);
        phone.press(-4);
        phone.press(-5);
        phone.press(-4);
        phone.press(-5);
        phone.press(-5);
        phone.until("the player's turn", () -> game.currentScene == game.battleScene && game.battleScene.state == 1);
        battle = game.battleScene;
    }

    /**
     * Tiles are 24 pixels square and indexed row first; for example, cost(48, 72) reads
     * tiles[3][2].size.
     */
    private int cost(int x, int y)
    {
        return battle.tiles[y / 24][x / 24].size;
    }

    @Test
    public void aUnitMovesAtTheTerrainsCostWithinTheTurnsBudget()
    {
        startBattle();
        // First turn: the budget is 12 and the cursor starts on unit 0 at (24,48).
        assertEquals(1, battle.turnCount);
        assertEquals(12, battle.moveBudget);
        assertEquals(24, battle.cursorX);
        assertEquals(48, battle.cursorY);
        phone.press(-5);
        assertEquals(3, battle.state);
        phone.hold(-4, 1);
        assertEquals(4, battle.state);
        // The tiles moved follow from the new x; for example, an x of 72 gives (72 - 24) / 24 = 2
        // steps.
        int steps = (battle.units[0][0] - 24) / 24;
        assertTrue(steps > 0);
        int spent = 0;
        // The budget must fall by the summed cost of each tile entered, counted from the first
        // tile past the start.
        for (int step = 1; step <= steps; step++)
            spent += cost(24 + step * 24, 48);
        assertEquals(12 - spent, battle.moveBudget);
        assertEquals(battle.units[0][0], battle.cursorX);

        // Leaves the budget one short of the tile below, so holding down must not move the unit
        // and y stays 48.
        battle.moveBudget = cost(battle.cursorX, 72) - 1;
        phone.hold(-2, 2);
        assertEquals(48, battle.units[0][1]);
        phone.press(-7);
        assertEquals(1, battle.state);

        // An enemy is put on the tile directly above the unit, where the cursor then moves.
        battle.enemies[0][0] = battle.cursorX;
        battle.enemies[0][1] = 24;
        phone.hold(-1, 1);
        assertEquals(24, battle.cursorY);
        phone.press(-5);
        assertEquals(3, battle.state);
        phone.frames(1);
        phone.press(-5);
        assertEquals(1, battle.state);
    }

    @Test
    public void anAdjacentEnemyIsAttackedWithAFormationAndTheDestroyedAreRemovedUntilTheCityIsWon()
    {
        startBattle();
        assertEquals(1, SoundPlayer.currentTrack);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        // Both defenders drop to 100 troops, so a single clash destroys each.
        city.generals[18].template.value = 100;
        city.generals[19].template.value = 100;
        // Enemy 0 sits right of unit 0 and enemy 1 above it, so right and then up each reach an
        // attack.
        battle.enemies[0][0] = 48;
        battle.enemies[0][1] = 48;
        battle.enemies[1][0] = 24;
        battle.enemies[1][1] = 24;
        phone.press(-5);
        phone.hold(-4, 1);
        assertEquals(9, battle.state);
        assertEquals(0, battle.targetIndex);
        // Right moves the attack menu to entry 1, the formation used in the clash.
        phone.press(-4);
        assertEquals(1, battle.menuIndex);
        game.random = new Random(1);
        phone.press(-5);
        phone.until("the clash", () -> battle.state == 7);
        assertEquals(7, battle.moveBudget);
        // The destroyed general 18 is recorded and left without a faction.
        assertEquals(18, battle.killedIds[1]);
        assertEquals(-1, city.generals[18].faction);
        assertTrue(city.generals[0].template.value < 800);
        // Column 4 set to 1 marks a unit as removed; the state then returns to 1.
        phone.until("the destroyed enemy removed", () -> battle.enemies[0][4] == 1);
        assertEquals(1, battle.state);

        // The second attack goes up, from unit 0 at (24,48) to enemy 1 at (24,24).
        phone.press(-5);
        phone.hold(-1, 1);
        assertEquals(9, battle.state);
        phone.press(-5);
        phone.until("the result", () -> battle.state == 12);
        phone.until("the city map", () -> game.currentScene == city);
        // Winning gives city 5 (cities[4]) to faction 0 and moves both attackers in; general 19
        // stays there, free.
        assertEquals(0, city.cities[4].owner);
        assertEquals(5, city.generals[0].city);
        assertEquals(5, city.generals[1].city);
        assertEquals(5, city.generals[19].city);
        assertEquals(-1, city.generals[19].faction);
        assertEquals(1, city.state);
        assertEquals(0, SoundPlayer.currentTrack);
    }

    /**
     * General 0 (power 96, 800 of kind 24) strikes general 18 (armor 82) with formation 0 and
     * both rolls at 0: (8 * 50 + 0 + 2 * 100 + 2 * 96 - 2 * 82) / 100 = 6 hundreds, since power
     * above 94 is the second tier.
     */
    @Test
    public void powerAboveNinetyFourAddsTheSecondTiersLosses()
    {
        startBattle();
        battle.enemies[0][0] = 48;
        battle.enemies[0][1] = 48;
        phone.press(-5);
        phone.hold(-4, 1);
        assertEquals(9, battle.state);
        int before = city.generals[18].template.value;
        // The first two draws return 1, fixing the two rolls in the formula above; later draws,
        // such as the soldiers' rows, come from the seeded generator.
        game.random = new Random(1)
        {
            private int draws;

            public int nextInt()
            {
                return draws++ < 2 ? 1 : super.nextInt();
            }
        };
        phone.press(-5);
        phone.until("the clash", () -> battle.state == 7);
        assertEquals(6, battle.damage[1]);
        // 6 hundreds of damage take exactly 600 troops from general 18.
        assertEquals(before - 600, city.generals[18].template.value);
    }

    /** City 5's map is 20 tiles wide and 16 high; a unit in its last column still finds its neighbours. */
    @Test
    public void aUnitInTheLastColumnAttacksTheEnemyBesideIt()
    {
        startBattle();
        assertEquals(16, battle.tiles.length);
        // x 456 is 19 * 24, the last of the 20 columns; the enemy is one tile to the left on the
        // same row.
        battle.units[0][0] = 456;
        battle.cursorX = 456;
        battle.enemies[0][0] = 432;
        battle.enemies[0][1] = 48;
        phone.press(-5);
        phone.hold(-3, 1);
        assertEquals(9, battle.state);
        assertEquals(0, battle.targetIndex);
    }

    @Test
    public void unitsDestroyedInTheirClashesAreRemovedAndLosingTheLastLosesTheBattle()
    {
        startBattle();
        // Both attackers drop to 100 troops so each is destroyed in his own clash.
        city.generals[0].template.value = 100;
        city.generals[1].template.value = 100;
        battle.enemies[0][0] = 48;
        game.random = new Random(1);
        for (int unit = 0; unit < 2; unit++)
        {
            // A final copy for the lambda; the enemy is moved onto each unit's row, one tile right
            // of it.
            final int row = unit;
            battle.enemies[0][1] = battle.units[row][1];
            phone.press(-5);
            phone.hold(-4, 1);
            phone.press(-5);
            phone.until("unit " + row + " removed", () -> battle.units[row][4] == 1);
            assertEquals(-1, city.generals[row].faction);
        }
        phone.until("the result", () -> battle.state == 12);
        phone.until("the city map", () -> game.currentScene == city);
        // After losing, city 5 stays faction 3's and the attackers are back in city 1.
        assertEquals(3, city.cities[4].owner);
        assertEquals(1, city.generals[0].city);
        assertEquals(1, city.state);
    }

    @Test
    public void onTheEnemysTurnAnEnemyNextToAUnitAttacksIt()
    {
        startBattle();
        battle.enemies[0][0] = 48;
        battle.enemies[0][1] = 48;
        // On an empty tile the menu opens; one entry down and a confirm ends the player's turn.
        phone.hold(-1, 1);
        phone.press(-5);
        assertEquals(3, battle.state);
        phone.press(-2);
        game.random = new Random(1);
        phone.press(-5);
        phone.until("the enemy's strike", () -> battle.state == 7);
        assertTrue(city.generals[0].template.value < 800);
        assertTrue(city.generals[18].template.value < 800);
        // The next turn refills the budget to 12.
        phone.until("the player's next turn", () -> battle.state == 1 && battle.turnCount == 2);
        assertEquals(12, battle.moveBudget);
    }

    @Test
    public void theBattleMenuGoesBackAndRetreats()
    {
        startBattle();
        phone.hold(-1, 1);
        // The menu's first entry goes back to state 1; two entries down is the retreat, state 13.
        phone.press(-5);
        phone.press(-5);
        assertEquals(1, battle.state);
        phone.press(-5);
        phone.press(-2, 2);
        phone.press(-5);
        assertEquals(13, battle.state);
        phone.until("the city map", () -> game.currentScene == city);
        // The retreat leaves city 5 to faction 3 and sends general 0 home to city 1, still faction
        // 0, with 100 troops.
        assertEquals(3, city.cities[4].owner);
        assertEquals(100, city.generals[0].template.value);
        assertEquals(1, city.generals[0].city);
        assertEquals(0, city.generals[0].faction);
        assertEquals(1, city.state);
    }

    @Test
    public void theBattleMenuReturnsToTheTitle()
    {
        startBattle();
        TitleScreen first = game.titleScene;
        phone.hold(-1, 1);
        phone.press(-5);
        // Up from the first entry reaches the title entry.
        phone.press(-1);
        phone.press(-5);
        phone.until("title menu", () -> game.currentScene == game.titleScene);
        // Returning to the title builds a new TitleScreen and sets the music track to -1.
        assertNotSame(first, game.titleScene);
        assertEquals(-1, SoundPlayer.currentTrack);
    }
}
