package unnamed;

/**
 * One number of the stack or of a memory slot. displayFormat tells how it shows: 0 plain, 501 a
 * date, 601 a rate held as a fraction and shown as a percent, 660 + i a money amount in currency
 * i, 1000 + 30 * category + unit a measure in a unit.
 */
public class CalcValue {
    public double value;
    /** Imaginary part: carried, copied and stored, not computed with. */
    public double auxValue;
    public int displayFormat;
    public long id;

    public CalcValue copy() {
        CalcValue c = new CalcValue();
        c.value = value;
        c.auxValue = auxValue;
        c.displayFormat = displayFormat;
        c.id = id;
        return c;
    }
}
