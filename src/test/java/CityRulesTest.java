/*
 * Checks the gold and general requirements that the phase commands test before they act. Each case
 * sets a city's gold or its generals' cities, presses the command key and checks that the state,
 * the gold and the turns stay as they were while the notice flag is raised. lacksGold clears
 * pendingCost first, so each check sees only the flag raised by its own press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the phase commands rest on: what each costs, and the notices when gold or generals lack. */
public class CityRulesTest
{
    private Phone phone;
    private CityScreen city;

    private void newGame()
    {
        phone = Phone.start();
        phone.canvas.random = Phone.fixed(1);
        city = phone.newGame(0);
    }

    /** The command key shows the gold notice and leaves the city as it was. */
    private void lacksGold(int key, int phase)
    {
        city.pendingCost = false;
        phone.press(key);
        assertEquals(phase, city.state);
        assertTrue(city.pendingCost);
        // Three turns remain, so no turn was spent.
        assertEquals(3, city.turns);
    }

    @Test
    public void eachCommandNeedsMoreGoldThanItCosts()
    {
        newGame();
        SaveRecord home = city.cities[0];
        // Develop costs 100 and build 200; 99 and 199 each fall short, while 200 opens build
        // (state 11).
        home.gold = 99;
        lacksGold(49, 0);
        home.gold = 199;
        lacksGold(50, 0);
        // Eight frames clear the notice; the next press at 199 still does not open build.
        phone.frames(8);
        assertFalse(city.pendingCost);
        phone.press(50);
        assertEquals(0, city.state);
        home.gold = 200;
        phone.press(50);
        assertEquals(11, city.state);
        phone.press(-7);

        phone.toPhase(city, 2);
        // In phase 2, key 49 costs 150 and key 50 costs 500; at 500, with city 5 given to faction
        // 0, the gold notice still shows and the gold stays 500.
        home.gold = 149;
        lacksGold(49, 2);
        home.gold = 499;
        lacksGold(50, 2);
        home.gold = 500;
        city.cities[4].owner = 0;
        lacksGold(50, 2);
        assertEquals(500, home.gold);
    }

    @Test
    public void trainingAndAttackingNeedGeneralsAndTransferNeedsAnOwnNeighbour()
    {
        newGame();
        // City 2 is city 1's own neighbour for transfer; once it belongs to faction 1, key 52
        // shows the notice.
        city.cities[1].owner = 1;
        lacksGold(52, 0);
        phone.toPhase(city, 1);
        assertEquals(1, city.cityIndex);
        // With both generals moved out and the list reloaded, city 1 has no general, so training
        // and attack both warn.
        city.generals[0].city = 6;
        city.generals[1].city = 6;
        city.loadGeneralsFor((byte) 1);
        phone.press(49);
        assertTrue(city.pendingWarn);
        phone.press(50);
        assertTrue(city.pendingWarn);
        assertEquals(1, city.state);
        city.generals[0].city = 1;
        city.loadGeneralsFor((byte) 1);
        // With neighbours 2 and 5 both the player's, attack finds no target and warns without
        // spending a turn.
        city.cities[1].owner = 0;
        city.cities[4].owner = 0;
        phone.press(50);
        assertTrue(city.pendingWarn);
        assertEquals(3, city.turns);
    }
}
