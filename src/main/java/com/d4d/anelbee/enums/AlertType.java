/*
 * Five alert kinds, each tied to a fixed integer from 1 to 5, which getValue returns and
 * fromInteger maps back.
 */
package com.d4d.anelbee.enums;

public enum AlertType
{
    QUEEN_BEE(1),
    ADD_FLOOR(2),
    ADD_FRAME(3),
    ADD_FOOD(4),
    CURE_BROOD(5);

    private int m_value;

    AlertType(int value)
    {
        m_value = value;
    }

    public int getValue()
    {
        return m_value;
    }

    public static  AlertType fromInteger(int value)
    {
        if (value == 1) return QUEEN_BEE;
        if (value == 2) return ADD_FLOOR;
        if (value == 3) return ADD_FRAME;
        if (value == 4) return ADD_FOOD;
        if (value == 5) return CURE_BROOD;
        // Any other number, such as 0 or 6, gives null.
        return null;
    }
}
