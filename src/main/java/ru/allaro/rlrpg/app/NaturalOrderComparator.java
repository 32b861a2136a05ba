package ru.allaro.rlrpg.app;

import java.util.Comparator;

import ru.allaro.rlrpg.app.domain.BaseDomain;

/**
 * Orders by name the way people read it: runs of digits compare by their number, so "Task 2"
 * comes before "Task 10", and letters compare ignoring case. Domain objects are compared by
 * BaseDomain.getName(), anything else (such as a String) by its toString(); null names count as
 * empty. With ascending false the order is reversed.
 */
public class NaturalOrderComparator<T> implements Comparator<T> {

    private final boolean ascending;

    public NaturalOrderComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(T a, T b) {
        int result = compareNames(nameOf(a), nameOf(b));
        return ascending ? result : -result;
    }

    private static String nameOf(Object o) {
        String name;
        if (o instanceof BaseDomain) {
            name = ((BaseDomain) o).getName();
        } else {
            name = (o == null) ? null : o.toString();
        }
        return (name == null) ? "" : name;
    }

    /**
     * Walks both strings chunk by chunk, a chunk being a run of digits or a single other
     * character.
     */
    static int compareNames(String a, String b) {
        int i = 0;
        int j = 0;
        int lengthA = a.length();
        int lengthB = b.length();
        while (i < lengthA && j < lengthB) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = digitRunEnd(a, i);
                int endB = digitRunEnd(b, j);
                int result = compareNumbers(a.substring(i, endA), b.substring(j, endB));
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                int result = compareChars(ca, cb);
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        // The shorter name that is a prefix of the other comes first.
        return (lengthA - i) - (lengthB - j);
    }

    private static int digitRunEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * Compares two runs of digits by value without parsing, so runs of any length work. Equal
     * values with different leading zeros ("07" and "7") put the one with fewer zeros first.
     */
    private static int compareNumbers(String a, String b) {
        String strippedA = stripLeadingZeros(a);
        String strippedB = stripLeadingZeros(b);
        if (strippedA.length() != strippedB.length()) {
            return strippedA.length() - strippedB.length();
        }
        for (int k = 0; k < strippedA.length(); k++) {
            int da = Character.digit(strippedA.charAt(k), 10);
            int db = Character.digit(strippedB.charAt(k), 10);
            if (da != db) {
                return da - db;
            }
        }
        return a.length() - b.length();
    }

    private static String stripLeadingZeros(String s) {
        int k = 0;
        while (k < s.length() - 1 && Character.digit(s.charAt(k), 10) == 0) {
            k++;
        }
        return s.substring(k);
    }

    private static int compareChars(char a, char b) {
        if (a == b) {
            return 0;
        }
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        if (upperA == upperB) {
            return 0;
        }
        char lowerA = Character.toLowerCase(upperA);
        char lowerB = Character.toLowerCase(upperB);
        return lowerA - lowerB;
    }
}
