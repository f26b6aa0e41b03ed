package dev.sytalio.common.snow;

/**
 * How much of a charge a bank allows.
 */
public final class GunPower {
	private GunPower() {}

	/**
	 * Of a charge needing this much, how much the bank holds.
	 *
	 * @param have what the bank holds now
	 * @param need what one charge costs
	 * @return 1 with nothing to pay for, otherwise the share of the charge the bank covers, between 0 and 1
	 */
	public static double fraction(int have, int need) {
		// A need of zero or less costs nothing and never divides by zero. Otherwise 300 held for
		// 1000 gives 0.3, a negative amount gives 0, and a surplus gives 1.
		return need <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, (double) have / need));
	}
}
