/*
 * Rolls dice for the treasure generator. RollManyDice rolls a number of dice of one size, sorts
 * them and sums the lowest or the highest subset. Roll(String) parses notation such as "3d6" or
 * "2d4x10" through ConvertStringToDice into a ConvertFromStringObject, then rolls and multiplies
 * the result. Every single die comes from GenerateRandomDiceRoll, which draws from a new
 * SecureRandom each time. Rejected inputs produce 0.
 */
package com.bridevo.treasuregeneratorfree;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class RollDice
{
    public static final Integer DEFAULT_TOTALTOROLL = 1;
    public static final Integer DEFAULT_TOTALTOCOUNT = 1;
    public static final Boolean DEFAULT_USEHIGHEST = false;

    /**
     * Null arguments fall back to 0 sides and the DEFAULT_ constants. It returns 0 when sides is
     * below 1, when fewer than one die is rolled, or when more dice are to be counted than rolled,
     * and a count of zero or less counts every die. Example: 4 dice of 6 sides, count 3, highest:
     * rolls 2, 5, 1, 4 sort to 1, 2, 4, 5, reverse to 5, 4, 2, 1 and sum to 11.
     */
    public int RollManyDice(Integer _sides, Integer _totalToRoll, Integer _totalToCount, Boolean _useHighest)
    {
        int iReturnTotal = 0;

        Integer iSides = _sides != null ? _sides : 0;
        Integer iTotalToRoll = _totalToRoll != null ? _totalToRoll : DEFAULT_TOTALTOROLL;
        Integer iTotalToCount = _totalToCount != null ? _totalToCount : DEFAULT_TOTALTOCOUNT;
        Boolean bUseHighest = _useHighest != null ? _useHighest : DEFAULT_USEHIGHEST;

        if (iSides >= 1)
        {
            if ((iTotalToCount <= iTotalToRoll) && (iTotalToRoll >= 1))
            {
                if (iTotalToCount <= 0)
                {
                    iTotalToCount = iTotalToRoll;
                }

                List<Integer> lstDiceRolled = new ArrayList<Integer>();

                //  Roll the dice until the total roll count is met
                for (int iLoop = 0; iLoop < iTotalToRoll; ++iLoop)
                {
                    lstDiceRolled.add(GenerateRandomDiceRoll(iSides));
                }

                //  Sort the array so we know the lowest and highest values
                Collections.sort(lstDiceRolled);

                //  If we are to use the highest then reverse the array
                if (bUseHighest)
                {
                    Collections.reverse(lstDiceRolled);
                }

                //  Loop around adding those to the total
                for (int iLoop = 0; iLoop < iTotalToCount; ++iLoop)
                {
                    iReturnTotal += lstDiceRolled.get(iLoop);
                }
            }
        }

        return iReturnTotal;
    }

    /**
     * Returns 0 for zero or negative sides instead of rolling.
     */
    public int Roll(int _sides)
    {
        int iReturn = 0;

        if (_sides > 0)
        {
            iReturn = GenerateRandomDiceRoll(_sides);
        }

        return iReturn;
    }


    public int Roll(String _dice)
    {
        return Roll(_dice, false);
    }

    /**
     * Dice notation is tried first. If the string has no 'd', a plain integer string such as "15"
     * is returned as it is, and anything else gives 0. For "3d6x10", three d6 are summed and the
     * sum is multiplied by 10.
     */
    public int Roll(String _dice, boolean _randomiseWithMultiplyer)
    {
        ConvertFromStringObject convertFromStringObject = new ConvertFromStringObject();
        int iRolled = 0;

        if (ConvertStringToDice(_dice, convertFromStringObject))
        {
            if (convertFromStringObject.Multiplyer > 1)
            {
                // TotalToRoll is also passed as the count, so every die rolled is summed and the
                // highest/lowest choice has no effect.
                int iRollNum = RollManyDice(convertFromStringObject.Sides, convertFromStringObject.TotalToRoll, convertFromStringObject.TotalToRoll, DEFAULT_USEHIGHEST);
                iRolled = iRollNum * convertFromStringObject.Multiplyer;

                //  If we want to randomise this then also roll the multiplyer and add or subtract it
                if (_randomiseWithMultiplyer)
                {
                    // The adjuster ranges from 0 to Multiplyer-1, and a d2 decides whether it is
                    // added or subtracted, with the result clamped at 0; a base of 110 with
                    // multiplier 10 and adjuster 7 becomes 117 or 103.
                    int iAmountAdjuster = Roll(convertFromStringObject.Multiplyer) - 1;

                    if (iAmountAdjuster > 0)
                    {
                        int iOperationChoice = Roll(2);
                        switch(iOperationChoice)
                        {
                            default:
                                break;

                            case 1:
                                iRolled += iAmountAdjuster;
                                break;

                            case 2:
                                iRolled -= iAmountAdjuster;
                                if (iRolled < 0)
                                {
                                    iRolled = 0;
                                }
                                break;
                        }
                    }
                }
            }
            else
            {
                iRolled = RollManyDice(convertFromStringObject.Sides, convertFromStringObject.TotalToRoll, convertFromStringObject.TotalToRoll, DEFAULT_USEHIGHEST);
            }
        }
        else if (TryParse.ParseInteger(_dice))
        {
            iRolled = Integer.parseInt(_dice);
        }


        return iRolled;
    }

    /**
     * Holds the parsed parts of a dice string; ConvertStringToDice resets every field before
     * parsing.
     */
    private class ConvertFromStringObject
    {
        int TotalToRoll;
        int Sides;
        int Multiplyer;
    }

    /**
     * Returns true whenever the string contains 'd', even if the parts around it do not parse;
     * sides left at 0 then make RollManyDice return 0. An empty count, as in "d20", keeps one die,
     * and a non-numeric multiplier keeps 1. It returns false for a null holder, a null or empty
     * string, a string with no 'd', or a non-numeric sides value before 'x'.
     */
    private Boolean ConvertStringToDice(String _dice, ConvertFromStringObject _stringToDice)
    {
        Boolean bResult = false;

        if (_stringToDice != null)
        {
            _stringToDice.TotalToRoll = DEFAULT_TOTALTOROLL;
            // Multiplyer starts at 1, taken from DEFAULT_TOTALTOCOUNT, so strings without 'x' are
            // not scaled.
            _stringToDice.Multiplyer = DEFAULT_TOTALTOCOUNT;
            _stringToDice.Sides = 0;

            if ((_dice != null) && (!_dice.isEmpty()))
            {
                int idIndex = _dice.indexOf('d');
                if (idIndex >= 0)
                {
                    String leftOfd = _dice.substring(0, idIndex);
                    if ((!leftOfd.isEmpty()) && (TryParse.ParseInteger(leftOfd)))
                    {
                        _stringToDice.TotalToRoll = Integer.parseInt(leftOfd);
                    }

                    String rightOfd = _dice.substring(idIndex + 1);

                    if (TryParse.ParseInteger(rightOfd))
                    {
                        _stringToDice.Sides = Integer.parseInt(rightOfd);
                    }
                    else
                    {
                        int iMultiplyerIndex = rightOfd.indexOf('x');
                        if (iMultiplyerIndex >= 0)
                        {
                            String leftOfMultiplyer = rightOfd.substring(0, iMultiplyerIndex);
                            if (!TryParse.ParseInteger(leftOfMultiplyer))
                            {
                                return false;
                            }

                            _stringToDice.Sides = Integer.parseInt(leftOfMultiplyer);

                            String rightOfMultiplyer = rightOfd.substring(iMultiplyerIndex + 1);
                            if (TryParse.ParseInteger(rightOfMultiplyer))
                            {
                                _stringToDice.Multiplyer = Integer.parseInt(rightOfMultiplyer);
                            }
                        }
                    }

                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /**
     * Returns a value from 1 to _sides inclusive, because nextInt gives 0 to _sides-1; sides of 1
     * or less return 1 without drawing.
     */
    private int GenerateRandomDiceRoll(int _sides)
    {
        int iReturn = 1;

        if (_sides > 1)
        {
            Random random = new SecureRandom();

            iReturn = random.nextInt(_sides);
            iReturn += 1;
        }

        return iReturn;
    }
}
