import java.util.TimerTask;

/**
 * Task to count ticks for {@link Ticker}.
 * 
 */
final class TickTask extends TimerTask {

	/** The owner. */
	private final Timekeeper owner;

	/**
	 * Creates a new tick task.
	 * 
	 * @param t
	 *            the owner
	 */
	TickTask(final Timekeeper t) {
		super();
		this.owner = t;
	}

	/** Counts a tick while the owner is not done and is in state 1. */
	@Override
	public final void run() {
		// The owner is cast to Ticker, so a Timekeeper that is not a Ticker throws
		// ClassCastException on every tick.
		if ((!((Ticker) this.owner).done)
				&& (((Ticker) this.owner).state == 1)) {
			((Ticker) this.owner).ticks++;
		}
	}
}
