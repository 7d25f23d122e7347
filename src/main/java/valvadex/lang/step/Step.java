package valvadex.lang.step;

/** One entry of a transaction's profile. */
public abstract class Step {
    /** Milliseconds from the start of the transaction. */
    public int start_time;
}
