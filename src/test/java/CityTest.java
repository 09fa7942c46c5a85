/*
 * Starts new games through the title and faction choice, then runs each city phase command through
 * its key path. The menu states and the effects on the shared SaveRecord data are checked. newGame
 * fixes every draw at 1 before the faction is chosen, so the results are fixed. The phase menu
 * keys are 49 to 56, in phases 0, 1 and 2, which Phone.toPhase reaches by ending turns. Each test
 * builds its own phone, and most commands end by spending one of the city's three turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game and the city phase menus. The player is faction 0: cities 1, 2, 6. */
public class CityTest
{
    private Phone phone;
    private CityScreen city;

    private CityScreen newGame(int ups)
    {
        phone = Phone.start();
        phone.canvas.random = Phone.fixed(1);
        city = phone.newGame(ups);
        return city;
    }

    @Test
    public void theFactionChoiceGoesBackToTheTitleOrStartsTheFactionsFirstCity()
    {
        Phone phone = Phone.start();
        GameCanvas game = phone.canvas;
        phone.toTitle();
        phone.press(-5);
        // Keys are sent only once the faction menu's timer has passed 28, as Phone.newGame also
        // waits.
        phone.until("faction choice", () -> game.currentScene == game.menuScene && game.menuScene.timer > 28);
        phone.press(-7);
        phone.until("title menu", () -> game.currentScene == game.titleScene);

        phone.press(-5);
        phone.until("faction choice", () -> game.currentScene == game.menuScene && game.menuScene.timer > 28);
        CityScreen city = game.menuScene;
        // One down and two up lands on faction 1, whose first city is city 3.
        phone.press(-2);
        phone.press(-1, 2);
        phone.press(-5);
        assertEquals(1, city.playerFaction);
        phone.until("the faction's first city", () -> city.state == 0);
        assertEquals(3, city.cityIndex);
        assertEquals(3, city.turns);
    }

    @Test
    public void developAndBuildCostGoldAndRaiseWidthAndHeight()
    {
        newGame(0);
        SaveRecord home = city.cities[0];
        // Develop costs 100 gold and raises agriculture from 120 by 44; build costs 200 and raises
        // commerce from 100 by 44.
        phone.press(49);
        assertEquals(9, city.state);
        phone.press(-5);
        assertEquals(10, city.state);
        assertEquals(900, home.gold);
        assertEquals(120 + 44, home.agriculture);
        phone.until("phase menu", () -> city.state == 0);
        phone.press(50);
        phone.press(-5);
        assertEquals(12, city.state);
        assertEquals(700, home.gold);
        assertEquals(100 + 44, home.commerce);
        // Two commands from three turns leave one.
        assertEquals(1, city.turns);
    }

    @Test
    public void exchangeTradesGoldForFoodWhileTheKeyIsHeld()
    {
        newGame(0);
        SaveRecord home = city.cities[0];
        phone.press(51);
        assertEquals(13, city.state);
        // While the key is held, the working gold and food change and the city record does not;
        // each gold buys 10 food, so for example trading 30 gold gives 3300 food.
        phone.hold(-2, 3);
        int traded = 1000 - city.gold;
        assertTrue(traded > 0);
        assertEquals(3000 + traded * 10, city.food);
        assertEquals(1000, home.gold);
        // Confirming writes the trade into the city record and returns to the phase menu.
        phone.press(-5);
        assertEquals(1000 - traded, home.gold);
        assertEquals(3000 + traded * 10, home.food);
        assertEquals(0, city.state);

        phone.toPhase(city, 1);
        // In phase 1, key 52 opens the same exchange; up trades food back for gold.
        phone.press(52);
        assertEquals(13, city.state);
        phone.hold(-1, 2);
        phone.press(-5);
        assertTrue(home.gold > 1000 - traded);
    }

    @Test
    public void transferMovesPickedGeneralsAndGoldToAnOwnNeighbour()
    {
        newGame(0);
        phone.press(52);
        assertEquals(32, city.state);
        phone.press(-5);
        // Transfer goes to city 2; of the two generals, only general 0 is picked and moves.
        assertEquals(2, city.targetCity);
        assertEquals(33, city.state);
        phone.press(-5);
        phone.press(-4);
        phone.press(-5);
        assertEquals(34, city.state);
        // Holding down for three frames sets the amount, which leaves city 1 and reaches city 2 on
        // confirm.
        phone.hold(-2, 3);
        int moved = city.transferAmount;
        assertTrue(moved > 0);
        phone.press(-5);
        assertEquals(0, city.state);
        assertEquals(1000 - moved, city.cities[0].gold);
        assertEquals(1000 + moved, city.cities[1].gold);
        assertEquals(2, city.generals[0].city);
        assertEquals(1, city.generals[1].city);
        assertEquals(2, city.turns);
    }

    @Test
    public void trainingAGeneralRaisesHisTroops()
    {
        newGame(0);
        phone.toPhase(city, 1);
        phone.press(49);
        assertEquals(31, city.state);
        phone.press(-5);
        assertEquals(16, city.state);
        phone.press(-5);
        assertEquals(17, city.state);
        // Training raises general 0's troops from 800 to 900 and spends a turn.
        assertEquals(900, city.generals[0].template.value);
        assertEquals(2, city.turns);

        phone.until("phase menu", () -> city.state == 1);
        phone.toPhase(city, 2);
        // In phase 2, key 52 opens training too.
        phone.press(52);
        assertEquals(31, city.state);
    }

    @Test
    public void raisingFameCostsGoldAndRaisesTheFactionsFame() throws Exception
    {
        newGame(0);
        phone.toPhase(city, 2);
        phone.press(49);
        assertEquals(21, city.state);
        phone.press(-5);
        assertEquals(22, city.state);
        // Raising fame costs 150 gold.
        assertEquals(850, city.cities[0].gold);
        phone.until("phase menu", () -> city.state == 2);
        // The system menu's second entry saves, and byte 6 of the saved record reads 2.
        phone.press(56);
        phone.press(-2);
        phone.press(-5);
        byte[] save = SaveManager.load();
        assertEquals(2, save[6]);
    }

    @Test
    public void recruitingANeighboursGeneralCostsGoldAndMayBeRefused()
    {
        newGame(0);
        phone.toPhase(city, 2);
        phone.press(50);
        assertEquals(27, city.state);
        phone.press(-5);
        // Recruiting targets city 5 and costs 500 gold; with draws at 1, general 18 refuses and
        // stays faction 3.
        assertEquals(5, city.targetCity);
        assertEquals(28, city.state);
        phone.press(-5);
        phone.press(-5);
        assertEquals(30, city.state);
        assertEquals(500, city.cities[0].gold);
        assertEquals(3, city.generals[18].faction);

        phone.until("phase menu", () -> city.state == 2);
        // With draws at 0 every chance succeeds: two entries down picks another general, who joins
        // and moves to city 1, spending the last 500 gold.
        phone.canvas.random = Phone.fixed(0);
        phone.press(50);
        phone.press(-5);
        phone.press(-2, 2);
        phone.press(-5);
        phone.press(-5);
        assertEquals(0, city.cities[0].gold);
        assertEquals(0, city.generals[31].faction);
        assertEquals(1, city.generals[31].city);
        assertEquals(1, city.turns);
    }

    @Test
    public void attackPicksGeneralsSetsTheirTroopsAndStartsTheBattle()
    {
        newGame(0);
        phone.toPhase(city, 1);
        phone.press(50);
        assertEquals(15, city.state);
        phone.press(-5);
        assertEquals(5, city.targetCity);
        assertEquals(4, city.state);
        phone.press(-5);
        phone.press(-2);
        phone.press(-5);
        phone.press(-4);
        phone.press(-5);
        // State 5 holds the two picked generals; in state 6 each up press adds 100 troops for 10
        // gold.
        assertEquals(5, city.state);
        assertEquals(2, city.generalIds.length);
        phone.press(-5);
        assertEquals(6, city.state);
        int gold = city.cities[0].gold;
        phone.press(-1);
        assertEquals(900, city.generals[0].template.value);
        assertEquals(gold - 10, city.cities[0].gold);
        phone.press(-5);
        phone.press(-4);
        phone.press(-5);
        assertEquals(7, city.state);
        phone.press(-5);
        GameCanvas game = phone.canvas;
        phone.until("battle", () -> game.currentScene == game.battleScene);
        assertEquals(2, city.turns);
        // Each side brings two units into the battle.
        assertEquals(2, game.battleScene.units.length);
        assertEquals(2, game.battleScene.enemies.length);
    }

    @Test
    public void aNeighbourWithNoGeneralsIsTakenAtOnce()
    {
        newGame(0);
        phone.toPhase(city, 1);
        // Generals 18 and 19 leave city 5, so attacking it takes it at once for one turn.
        city.generals[18].city = 7;
        city.generals[19].city = 7;
        phone.press(50);
        phone.press(-5);
        assertEquals(0, city.cities[4].owner);
        assertEquals(2, city.turns);
        phone.until("phase menu", () -> city.state == 1);
    }

    @Test
    public void endingTheTurnPassesToTheNextCityAndThePhasesChange()
    {
        newGame(0);
        phone.press(53);
        phone.until("city 2", () -> city.state == 0 && city.cityIndex == 2);
        phone.toPhase(city, 1);
        assertEquals(1, city.cityIndex);
        // Phase 2 adds 120 food to city 1; the next phase 0 begins year 1120 and adds gold, 100 to
        // city 1 and 200 to cities[5].
        assertEquals(3000, city.cities[0].food);
        phone.toPhase(city, 2);
        assertEquals(3000 + 120, city.cities[0].food);
        assertEquals(1000, city.cities[0].gold);
        assertEquals(1119, city.year);
        phone.toPhase(city, 0);
        assertEquals(1120, city.year);
        assertEquals(1000 + 100, city.cities[0].gold);
        assertEquals(2000 + 200, city.cities[5].gold);
    }

    @Test
    public void theOverviewMapShowsAnyCityItsGeneralsAndDetailsAndTheHiddenList()
    {
        newGame(0);
        phone.press(54);
        assertEquals(24, city.state);
        // Key 52 steps the selection through the 14 cities: after 44 presses it stands at 14 - 44
        // % 14 + 1 = 13, and only then is the list shown.
        phone.press(52, 43);
        assertFalse(city.showList);
        phone.press(52);
        assertTrue(city.showList);
        phone.press(-5);
        assertEquals(25, city.state);
        assertEquals(14 - 44 % 14 + 1, city.targetCity);
        phone.press(-5);
        assertEquals(26, city.state);
        phone.frames(1);
        phone.press(-4);
        phone.press(-5);
        // From the details, right and a confirm return to the map, and -7 returns to the phase
        // menu.
        assertEquals(24, city.state);
        phone.press(-7);
        assertEquals(0, city.state);
    }

    @Test
    public void aRandomEventChangesTheCityAndCostsATurn()
    {
        newGame(0);
        // The event takes city 1's food from 3000 to 2800 and spends a turn.
        phone.press(55);
        assertEquals(23, city.state);
        assertEquals(2800, city.cities[0].food);
        phone.until("phase menu", () -> city.state == 0);
        assertEquals(2, city.turns);
    }

    @Test
    public void theSystemMenuGoesBackSavesLoadsAndReturnsToTheTitle() throws Exception
    {
        newGame(0);
        GameCanvas game = phone.canvas;
        phone.press(56);
        assertEquals(35, city.state);
        // The system menu's first entry goes back to the phase menu; the save entry leads to state
        // 36 and writes a record.
        phone.press(-5);
        assertEquals(0, city.state);
        phone.press(-6);
        phone.press(-2);
        phone.press(-5);
        assertEquals(36, city.state);
        assertNotNull(SaveManager.load());
        phone.until("phase menu", () -> city.state == 0);

        // Develop spends 100 after the save; loading restores 1000 gold and three turns.
        phone.press(49);
        phone.press(-5);
        phone.until("phase menu", () -> city.state == 0);
        assertEquals(900, city.cities[0].gold);
        phone.press(56);
        phone.press(-2, 2);
        phone.press(-5);
        phone.until("city screen", () -> game.currentScene == city);
        assertEquals(1000, city.cities[0].gold);
        assertEquals(3, city.turns);

        // Up wraps to the title entry, which stops the sound player and leaves it null.
        phone.press(56);
        phone.press(-1);
        phone.press(-5);
        phone.until("title menu", () -> game.currentScene == game.titleScene);
        assertSame(TitleScreen.class, game.currentScene.getClass());
        assertNull(SoundPlayer.player);
    }
}
