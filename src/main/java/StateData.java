/**
 * Plain holder of six public fields with no behaviour of its own.
 */
public final class StateData {
    public byte kind;
    public int value;
    public byte level;
    public int count;
    public int limit;
    public boolean enabled;
}
