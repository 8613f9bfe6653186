/*
 * Reports whether a string parses as a Java int by trying Integer.parseInt and catching any
 * exception, so null gives false.
 */
package com.bridevo.treasuregeneratorfree;

public final class TryParse
{
    public static Boolean ParseInteger(String _value)
    {
        Boolean bParsed = false;

        try
        {
            Integer.parseInt(_value);
            bParsed = true;
        }
        catch (Exception e)
        {
            bParsed = false;
        }

        return bParsed;
    }
}
