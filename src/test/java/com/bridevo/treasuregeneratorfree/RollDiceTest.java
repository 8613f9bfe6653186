/*
 * Statistical tests of RollDice: each roll is run ROLLS times, every result is checked against its
 * range, and the mean is compared with the expected average within a tolerance.
 */
package com.bridevo.treasuregeneratorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RollDiceTest
{
    /**
     * Two thousand rolls keep the means well inside the tolerances.
     */
    private static final int ROLLS = 2000;

    private final RollDice diceRoller = new RollDice();

    @Test
    public void rollManyDiceSumsTheHighestOrLowestThreeOfFour()
    {
        int iHighestTotal = 0;
        int iLowestTotal = 0;
        for (int iLoop = 0; iLoop < ROLLS; ++iLoop)
        {
            // The same call is made twice, once keeping the highest three of four d6 and once the
            // lowest three. Either way the sum lies between 3 and 18.
            int iHighest = diceRoller.RollManyDice(6, 4, 3, true);
            int iLowest = diceRoller.RollManyDice(6, 4, 3, false);
            assertTrue(iHighest >= 3 && iHighest <= 18 && iLowest >= 3 && iLowest <= 18);
            iHighestTotal += iHighest;
            iLowestTotal += iLowest;
        }
        // The highest three of four d6 average about 12.2, the lowest three about 8.8.
        assertEquals(12.24, (double) iHighestTotal / ROLLS, 0.5);
        assertEquals(8.76, (double) iLowestTotal / ROLLS, 0.5);
    }

    @Test
    public void rollReadsDiceTextAndGivesZeroForTextItCannotRead()
    {
        int iTotal = 0;
        for (int iLoop = 0; iLoop < ROLLS; ++iLoop)
        {
            int iD100 = diceRoller.Roll("d100");
            assertTrue(iD100 >= 1 && iD100 <= 100);
            int i3d6x10 = diceRoller.Roll("3d6x10");
            // Every result of 3d6x10 is a multiple of 10 from 3x10 to 18x10.
            assertTrue(i3d6x10 % 10 == 0 && i3d6x10 >= 30 && i3d6x10 <= 180);
            iTotal += i3d6x10;
        }
        // All three dice are summed: 3d6 averages 10.5, so 3d6x10 averages 105.
        assertEquals(105.0, (double) iTotal / ROLLS, 5.0);
        // A bare number is returned as it stands.
        assertEquals(50, diceRoller.Roll("50"));
        // The upper-case "D" is not read, so this gives 0, just as empty text does.
        assertEquals(0, diceRoller.Roll("2D6"));
        assertEquals(0, diceRoller.Roll(""));
    }
}
