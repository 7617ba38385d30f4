// Stand-in for the MathFP 2.0.6 fixed-point library (jScience Technologies),
// which no registry serves: only the members that the calculator calls.
// Values are longs scaled by 10^6, exact for 6 fraction digits.
public final class FixedPoint {
  private static final long ONE = 1000000L;

  private FixedPoint() {
  }

  // Parses "-12.5", "126." or "7" into a fixed-point value.
  public static long parse(String s) {
    boolean negative = s.startsWith("-");
    long integer = 0L, fraction = 0L, scale = ONE;
    boolean inFraction = false;
    for (int i = negative ? 1 : 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '.') {
        inFraction = true;
      } else if (!inFraction) {
        integer = integer * 10 + (c - '0');
      } else if (scale > 1) {
        scale /= 10;
        fraction += (c - '0') * scale;
      }
    }
    long value = integer * ONE + fraction;
    return negative ? -value : value;
  }

  // Always a '.' followed by exactly places digits, cut, not rounded.
  public static String toString(long value, int places) {
    long a = abs(value);
    StringBuffer fraction = new StringBuffer(Long.toString(ONE + a % ONE).substring(1));
    while (fraction.length() < places) {
      fraction.append('0');
    }
    fraction.setLength(places);
    return (value < 0 ? "-" : "") + (a / ONE) + "." + fraction;
  }

  public static long add(long a, long b) {
    return a + b;
  }

  public static long sub(long a, long b) {
    return a - b;
  }

  // The product. One that does not fit in a long runs past the end of the
  // range into the other sign, which is how the caller sees the overflow.
  public static long mul(long a, long b) {
    if (Math.abs((double) a * b / ONE) >= Long.MAX_VALUE) {
      return (a < 0) == (b < 0) ? Long.MIN_VALUE : Long.MAX_VALUE;
    }
    long ai = a / ONE, af = a % ONE, bi = b / ONE, bf = b % ONE;
    return ai * bi * ONE + ai * bf + af * bi + af * bf / ONE;
  }

  // Long division, digit by digit, so that no step overflows.
  public static long div(long a, long b) {
    if (b == 0L) {
      throw new ArithmeticException();
    }
    long d = abs(b), r = abs(a) % d, q = abs(a) / d;
    for (int i = 0; i < 6; i++) {
      r *= 10;
      q = q * 10 + r / d;
      r %= d;
    }
    return (a < 0) != (b < 0) ? -q : q;
  }

  public static long fromLong(long n) {
    return n * ONE;
  }

  public static long abs(long a) {
    return a < 0 ? -a : a;
  }

  public static long max(long a, long b) {
    return a > b ? a : b;
  }

  // Newton's method on integers: the square root cut to 6 places.
  public static long sqrt(long a) {
    if (a <= 0L) {
      return 0L;
    }
    long y = max(a, ONE);
    for (long z = (y + div(a, y)) / 2; z < y; z = (y + div(a, y)) / 2) {
      y = z;
    }
    return y;
  }
}
