/*
 * Checks what the other factions' cities do between the player's turns, driving a headless phone
 * with every draw fixed at 0 so each chance roll succeeds. newGame must run first because it fills
 * the fields every test reads. untilCityThreeAttacks then ends the player's turns until city 3
 * targets city 2. Each test either waits for control to return to the player, or moves generals
 * before pressing 53 to choose between the undefended path and the path that fights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The other factions' cities play by themselves. With every draw fixed at 0 each chance
 * comes true: a free general joins, an attack is made.
 */
public class AiTest
{
    private Phone phone;
    private GameCanvas game;
    private CityScreen city;

    private void newGame(int ups)
    {
        phone = Phone.start();
        game = phone.canvas;
        // Set before the faction is confirmed, so the draws made while the game starts are fixed
        // as well.
        game.random = Phone.fixed(0);
        city = phone.newGame(ups);
    }

    /** Ends the player's turns in phase 1 until city 3 (faction 1) attacks the player's city 2. */
    private void untilCityThreeAttacks()
    {
        phone.toPhase(city, 1);
        // Ends city 1's turn; the wait below then lands on city 2's menu.
        phone.press(53);
        phone.until("city 2", () -> city.state == 1 && city.cityIndex == 2);
        // Ending city 2's turn hands play to the other cities; state 37 is the moment city 3's
        // attack is shown.
        phone.press(53);
        phone.until("the attack", () -> city.state == 37);
        assertEquals(3, city.cityIndex);
        assertEquals(2, city.targetCity);
    }

    @Test
    public void aFreeGeneralJoinsTheCityHeStaysIn()
    {
        newGame(1);
        // General 29 starts free; once play returns to city 3 he has joined faction 0, whose city
        // 1 he still stands in.
        assertEquals(-1, city.generals[29].faction);
        phone.until("the player's first city", () -> city.state == 0 && city.cityIndex == 3);
        assertEquals(0, city.generals[29].faction);
        assertEquals(0, city.generals[30].faction);
        assertEquals(1, city.generals[29].city);
    }

    @Test
    public void aFreeGeneralStaysFreeInACityWithNoOwner()
    {
        newGame(1);
        // cities[0] is city 1, so it now has no owner; general 29 stays free there, while general
        // 30 still joins.
        city.cities[0].owner = -1;
        phone.until("the player's first city", () -> city.state == 0 && city.cityIndex == 3);
        assertEquals(-1, city.generals[29].faction);
        assertEquals(0, city.generals[30].faction);
    }

    @Test
    public void inPhaseOneANeighbourWithNoGeneralIsTakenAtOnce()
    {
        newGame(0);
        untilCityThreeAttacks();
        // Moving city 2's generals 2 and 3 to city 6 leaves city 2 with no defender.
        city.generals[2].city = 6;
        city.generals[3].city = 6;
        phone.press(53);
        // City 2 (cities[1]) becomes faction 1's, and city 3's generals 8 and 9 move into it.
        assertEquals(1, city.cities[1].owner);
        assertEquals(2, city.generals[8].city);
        assertEquals(2, city.generals[9].city);
        phone.until("the next city", () -> city.cityIndex == 4);
    }

    @Test
    public void inPhaseOneADefendedNeighbourFightsAndLosingGivesTheCityAway()
    {
        newGame(0);
        untilCityThreeAttacks();
        phone.press(53);
        phone.until("the player's turn", () -> game.currentScene == game.battleScene && game.battleScene.state == 1);
        BattleScreen battle = game.battleScene;
        // The defending unit is general 2, from city 2, and the enemy is general 8, from city 3.
        assertEquals(2, battle.units[0][2]);
        assertEquals(8, battle.enemies[0][2]);
        assertFalse(battle.canSelectTarget);
        // Same keys as the retreat in BattleTest: open the battle menu, go down two entries,
        // confirm.
        phone.hold(-1, 1);
        phone.press(-5);
        phone.press(-2, 2);
        phone.press(-5);
        phone.until("the city map", () -> game.currentScene == city);
        assertEquals(1, city.cities[1].owner);
        // After the retreat the defender, general 2, is left free while city 2 changes hands.
        assertEquals(-1, city.generals[2].faction);
        assertEquals(2, city.generals[8].city);
        phone.until("the next city", () -> city.cityIndex == 4);
    }
}
