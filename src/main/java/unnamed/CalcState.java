package unnamed;

/**
 * The calculator state that all screens share. It lives once per process in Main.calcState.
 */
public class CalcState {
    /** The RPN stack; [0] is the X register, [1] Y. */
    public CalcValue[] stack = {new CalcValue(), new CalcValue(), new CalcValue(), new CalcValue()};
    public CalcValue[] memories = new CalcValue[12];
    /** Code of the last operation: 101 ENTER, 370 a value put into X by a screen. */
    public int opMode;
    public int entryMode;
    public int menuState;
    public int orientation;
    public int themeStyle;
    public boolean miniActive;
    public boolean recallFlag;
    public boolean calendarView = true;
    public boolean animationEnabled = true;
    public double animationScale = 1.0;
    /** Number format: 0 plain, 1 Fix, 2 Sci, 3 Eng, with decimals digits. */
    public int numFormat;
    public int decimals = 2;
    public char decimalSeparator = '.';
    public int unitCode;
    public int[] mainKeys, sheet1Keys, sheet2Keys, sheet3Keys;
    /** The full version is licensed. */
    public boolean pro;
    // Finance modes: interestType 1 effective/compound, 0 nominal/simple; paymentTiming 0 begin,
    // 1 end; compounding 0 simple, 1 compound. suffixIndex > 0 tags money with currency
    // suffixIndex - 1.
    public int interestType;
    public int paymentTiming = 1;
    public int compounding = 1;
    public int suffixIndex;
    // Currencies: the selected row, the amount typed into it, and each row's rate.
    public int currencyIndex;
    public double baseAmount = 1.0;
    public double[] currencyRates = new double[10];
    public long updatedMillis;

    public CalcState() {
        for (int i = 0; i < memories.length; i++) {
            memories[i] = new CalcValue();
        }
    }
}
