/*
 * Maps a day and month to a sign with one table lookup, ignoring the year.
 */
package com.ixritec.face.scanner.age;

/**
 * Zodiac signs, numbered as drawables zodiac_N: 1 Aries, 2 Taurus, 3 Gemini, 4 Cancer, 5 Leo,
 * 6 Virgo, 7 Libra, 8 Scorpio, 9 Sagittarius, 10 Capricorn, 11 Aquarius, 12 Pisces.
 */
public class Zodiac {

    /** The first day of the sign that begins in each month, January to December. */
    private static final int[] FIRST_DAY = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

    /** The sign of a date; month is 1..12. */
    public static int signOf(int day, int month) {
        int sign = (month + 9) % 12 + 1; // the sign that begins in this month: January gives Aquarius
        // Before the first day the previous sign holds: 15 January gives 11, then (11 + 10) % 12 +
        // 1 = 10; sign 1 wraps back to 12.
        return day >= FIRST_DAY[month - 1] ? sign : (sign + 10) % 12 + 1;
    }
}
