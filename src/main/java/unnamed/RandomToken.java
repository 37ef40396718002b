package unnamed;

import java.util.Random;

/**
 * A random non-negative integer of a given bit length, printable in any radix (the part of
 * BigInteger that CLDC lacks and the guest-id generator needs).
 */
public final class RandomToken {

    /** Magnitude in 16-bit words, most significant first. */
    private final int[] words;

    /** A uniformly random value in [0, 2^bits). */
    public RandomToken(int bits, Random random) {
        int count = (bits + 15) / 16;
        words = new int[count];
        for (int i = 0; i < count; i++) {
            words[i] = random.nextInt() & 0xFFFF;
        }
        int topBits = bits - (count - 1) * 16;
        if (count > 0 && topBits < 16) {
            words[0] &= (1 << topBits) - 1;
        }
    }

    /** Digits of the value in the given radix (2 to 36), lower case, without leading zeros. */
    public final String toString(int radix) {
        int[] value = new int[words.length];
        System.arraycopy(words, 0, value, 0, words.length);
        StringBuffer digits = new StringBuffer();
        while (!isZero(value)) {
            int remainder = 0;
            for (int i = 0; i < value.length; i++) {
                int current = (remainder << 16) | value[i];
                value[i] = current / radix;
                remainder = current % radix;
            }
            digits.append(Character.forDigit(remainder, radix));
        }
        if (digits.length() == 0) {
            return "0";
        }
        return digits.reverse().toString();
    }

    private static boolean isZero(int[] value) {
        for (int i = 0; i < value.length; i++) {
            if (value[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
