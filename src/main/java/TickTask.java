import java.util.TimerTask;

/**
 * Task to count ticks for {@link Ticker}.
 * 
 */
final class TickTask extends TimerTask {

	/** The owner. */
	private final Ticker owner;

	/**
	 * Creates a new tick task.
	 * 
	 * @param t
	 *            the owner
	 */
	TickTask(final Ticker t) {
		super();
		this.owner = t;
	}

	/** Counts a tick while the owner is not suspended and is in state 1. */
	@Override
	public final void run() {
		if (!this.owner.suspended && this.owner.screenState == 1) {
			this.owner.frameTick++;
		}
	}
}
