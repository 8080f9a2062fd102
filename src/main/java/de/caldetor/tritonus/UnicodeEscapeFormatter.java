package de.caldetor.tritonus;

public class UnicodeEscapeFormatter
          extends CodePointEscaper
{
    public UnicodeEscapeFormatter(int characterRange, int caseFlags, boolean formatLeadingZeroes)
    {
        super(characterRange, caseFlags, formatLeadingZeroes);
    }


    public static UnicodeEscapeFormatter create(int characterRange, int caseFlags)
    {
        return new UnicodeEscapeFormatter(characterRange, caseFlags, false);
    }

    @Override
    public String escapeCodePoint(int codePoint)
    {
        char[] chars = Character.toChars(codePoint);
        // Each char goes through HexUtil.hex separately, high char first.
        return "\\u" + HexUtil.hex(chars[0]) + "\\u" + HexUtil.hex(chars[1]);
    }
}
