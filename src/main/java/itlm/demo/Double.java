package itlm.demo;

/**
 * Because it shares the package, this class replaces java.lang.Double for every unqualified Double
 * in itlm.demo.
 */
public class Double {

  /**
   *  Parses a decimal number with an optional leading '-',
   *  accepting either '.' or ',' as decimal separator.
   */
  public static double parseDouble (String s) throws NumberFormatException {
    double result = 0.0;
    // -1 means no separator has been seen yet. After a separator, exp counts the digits that
    // follow it: "-12,5" gives result 125, exp 1 and e 10, so the return value is -12.5.
    int  exp = -1;
    long  sign = 1;
    int i = 0;
    if (s == null || s.length() == 0) {
        // if s = null or empty an exception is generated
        Log.log(Log.ERROR,"Double.parseDouble() : doubleString is null or empty !!", new Exception("parseDouble Exception"));
        throw new NumberFormatException ();
    }
    if (s.charAt(0) == '-') {
      sign =  -1;
      i++;
    }
    for(; i < s.length (); i++) {
      // Only one separator is allowed; a second one throws. "-" alone gives -0.0, and "5." gives
      // 5.0.
      if (exp >= 0)  exp ++;
        char c = s.charAt (i);
          if (c == '.' || c == ',') {
            if (exp >= 0)
               throw new NumberFormatException ();
          else exp=0;
        }
        else if (c >= '0' && c<= '9') {
          result = result* 10 + (c - '0');
        }
        else
          throw new NumberFormatException ();
    }
      // e is a long, so it holds the scale exactly only up to 18 digits after the separator.
      long e=1;
      for (int i1 = 0; i1 < exp; i1++) e *= 10;
      return sign* result / e;
  }
}
