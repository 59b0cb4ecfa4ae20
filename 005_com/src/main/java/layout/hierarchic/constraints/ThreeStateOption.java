package layout.hierarchic.constraints;

/**
 * Options with three possible settings: {@link #FIRST_STATE}, {@link #SECOND_STATE}, or {@link #THIRD_STATE}.
 */
public class ThreeStateOption {
    /**
     * Indicates the first of three states an option may have.
     */
    public final static byte FIRST_STATE = 0;

    /**
     * Indicates the second of three states an option may have.
     */
    public final static byte SECOND_STATE = 1;

    /**
     * Indicates the third of three states an option may have.
     */
    public final static byte THIRD_STATE = 2;

    /**
     * All five fields must hold FIRST_STATE, SECOND_STATE or THIRD_STATE; every setter throws
     * IllegalArgumentException for any other value.
     */
    private byte firstState;
    private byte secondState;
    private byte thirdState;
    private byte fourthState;
    private byte fifthState;

    /**
     * Creates a <code>ThreeStateOption</code> with <code>value</code>.
     *
     * @param value the initial state of this option. Must be
     *              either {@link #FIRST_STATE}, or {@link #SECOND_STATE}, or
     *              {@link #THIRD_STATE}.
     */
    public ThreeStateOption(byte value) {
        // All five states start with the same value. An invalid value throws
        // IllegalArgumentException on the first setter call, before any field is set.
        setFirstState(value);
        setSecondState(value);
        setThirdState(value);
        setFifthState(value);
        setFourthState(value);
    }

    public byte getSecondState() {
        return secondState;
    }

    /**
     * Accepts exactly the bytes 0, 1 and 2.
     */
    private boolean isValid(byte state) {
        return state == ThreeStateOption.SECOND_STATE
                || state == ThreeStateOption.FIRST_STATE
                || state == ThreeStateOption.THIRD_STATE;
    }

    public void setSecondState(byte secondState) {
        if (!isValid(secondState)) throw new IllegalArgumentException();
        this.secondState = secondState;
    }

    public byte getFourthState() {
        return fourthState;
    }

    public void setFourthState(byte fourthState) {
        if (!isValid(fourthState)) throw new IllegalArgumentException();
        this.fourthState = fourthState;
    }

    public byte getThirdState() {
        return thirdState;
    }

    public void setThirdState(byte thirdState) {
        if (!isValid(thirdState)) throw new IllegalArgumentException();
        this.thirdState = thirdState;
    }

    public byte getFifthState() {
        return fifthState;
    }

    public void setFifthState(byte fifthState) {
        if (!isValid(fifthState)) throw new IllegalArgumentException();
        this.fifthState = fifthState;
    }

    public byte getFirstState() {
        return firstState;
    }

    public void setFirstState(byte firstState) {
        if (!isValid(firstState)) throw new IllegalArgumentException();
        this.firstState = firstState;
    }
}
