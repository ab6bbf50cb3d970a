/*
 * Keeps one static instance per ad network and forwards activity lifecycle calls, in a fixed
 * order, to each network that exists. As a FallbackStep it walks a shared index toward
 * maxFallbackIndex to pick the next network. It links that pick back to this chain and shows it in
 * a holder view found under the given root. All state is static, so every FallbackChain instance
 * and every activity share the same networks and the same position.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.view.View;

public final class FallbackChain implements FallbackStep {
	private static final boolean debugEnabled = false;
	private static final boolean testMode = false;

	/**
	 * Network instances are static and stay null until created. The dispatch methods skip any that
	 * are still null.
	 */
	private static LeadBoltAdNetwork leadBoltNetwork;
	private static FirstAdNetwork firstNetwork;
	private static FifthAdNetwork fifthNetwork;
	private static SecondAdNetwork secondNetwork;
	private static SixthAdNetwork sixthNetwork;

	private static ThirdAdNetwork thirdNetwork;
	private static FourthAdNetwork fourthNetwork;

	/**
	 * Shared chain position. resetFallback sets it to 0, and each loadNextFallback call with a
	 * non-null root view raises it by one.
	 */
	private static int currentFallbackIndex;

	private static int slot1 = -1;
	private static int slot2 = -1;
	private static int slot3 = -1;
	private static int slot4 = -1;
	private static int slot5 = -1;
	private static int slot6 = -1;
	private static int slot7 = 0;
	private static int slot8 = -1;
	private static int slot9 = -1;
	private static int slot10 = -1;
	private static int slot11 = -1;
	private static int slot12 = -1;
	private static int slot13 = -1;
	private static int slot14 = -1;
	private static int slot15 = -1;
	private static int slot16 = -1;
	private static int slot17 = -1;
	private static int slot18 = -1;
	private static int slot19 = -1;
	private static int slot20 = -1;
	private static int slot21 = -1;
	private static int slot22 = -1;
	private static int slot23 = -1;
	private static int slot24 = -1;
	private static int slot25 = -1;
	private static int slot26 = -1;
	private static int slot27 = -1;
	private static int slot28 = -1;
	private static int slot29 = -1;
	private static int slot30 = -1;

	private static EighthAdNetwork eighthNetwork;
	private static NinthAdNetwork ninthNetwork;

	private static TenthAdNetwork tenthNetwork;
	private static NoOpAdBanner noOpNetwork;

	private static TwelfthAdNetwork twelfthNetwork;
	private static ThirteenthAdNetwork thirteenthNetwork;
	private static FourteenthAdNetwork fourteenthNetwork;

	private static FifteenthAdNetwork fifteenthNetwork;

	private static boolean fallbackActive = false;

	/**
	 * Evaluates to 9, since Math.max(0, 9) is 9. Turning debugEnabled on would still give 9,
	 * because Math.max(1, 9) is also 9.
	 */
	private static final int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0,9);

	/**
	 * Forwards onCreate in a fixed order: the first through sixth networks, then LeadBolt, then
	 * the eighth through fifteenth, with the no-op banner between the tenth and twelfth. Null
	 * networks are skipped.
	 */
	static void dispatchCreate(Activity activity) {
		if (firstNetwork != null)
			firstNetwork.onCreate(activity);
		if (secondNetwork != null)
			secondNetwork.onCreate(activity);
		if (thirdNetwork != null)
			thirdNetwork.onCreate(activity);
		if (fourthNetwork != null)
			fourthNetwork.onCreate(activity);
		if (fifthNetwork != null)
			fifthNetwork.onCreate(activity);
		if (sixthNetwork != null)
			sixthNetwork.onCreate(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onCreate(activity);
		if (eighthNetwork != null)
			eighthNetwork.onCreate(activity);
		if (ninthNetwork != null)
			ninthNetwork.onCreate(activity);
		if (tenthNetwork != null)
			tenthNetwork.onCreate(activity);
		if (noOpNetwork != null)
			noOpNetwork.onCreate(activity);
		if (twelfthNetwork != null)
			twelfthNetwork.onCreate(activity);
		if (thirteenthNetwork != null)
			thirteenthNetwork.onCreate(activity);
		if (fourteenthNetwork != null)
			fourteenthNetwork.onCreate(activity);
		if (fifteenthNetwork != null)
			fifteenthNetwork.onCreate(activity);
	}

	static void reset() {
	}

	static void peekNetworks() {
		if (firstNetwork != null) {
			FirstAdNetwork network = firstNetwork;
		}
		if (secondNetwork != null) {
			SecondAdNetwork network = secondNetwork;
		}
		if (thirdNetwork != null) {
			ThirdAdNetwork network = thirdNetwork;
		}
		if (fourthNetwork != null) {
			FourthAdNetwork network = fourthNetwork;
		}
		if (fifthNetwork != null) {
			FifthAdNetwork network = fifthNetwork;
		}
		if (sixthNetwork != null) {
			SixthAdNetwork network = sixthNetwork;
		}
		if (leadBoltNetwork != null) {
			LeadBoltAdNetwork network = leadBoltNetwork;
		}
		if (eighthNetwork != null) {
			EighthAdNetwork network = eighthNetwork;
		}
		if (ninthNetwork != null) {
			NinthAdNetwork network = ninthNetwork;
		}
		if (tenthNetwork != null) {
			TenthAdNetwork network = tenthNetwork;
		}
		if (noOpNetwork != null) {
			NoOpAdBanner network = noOpNetwork;
		}
		if (twelfthNetwork != null) {
			TwelfthAdNetwork network = twelfthNetwork;
		}
		if (thirteenthNetwork != null) {
			ThirteenthAdNetwork network = thirteenthNetwork;
		}
		if (fourteenthNetwork != null) {
			FourteenthAdNetwork network = fourteenthNetwork;
		}
		if (fifteenthNetwork != null) {
			FifteenthAdNetwork network = fifteenthNetwork;
		}
	}

	/**
	 * Uses the same order and null skipping as dispatchCreate. A network created after
	 * dispatchCreate has run still gets onResume here, but never gets onCreate through this class.
	 */
	static void dispatchResume(Activity activity) {
		if (firstNetwork != null)
			firstNetwork.onResume(activity);
		if (secondNetwork != null)
			secondNetwork.onResume(activity);
		if (thirdNetwork != null)
			thirdNetwork.onResume(activity);
		if (fourthNetwork != null)
			fourthNetwork.onResume(activity);
		if (fifthNetwork != null)
			fifthNetwork.onResume(activity);
		if (sixthNetwork != null)
			sixthNetwork.onResume(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onResume(activity);
		if (eighthNetwork != null)
			eighthNetwork.onResume(activity);
		if (ninthNetwork != null)
			ninthNetwork.onResume(activity);
		if (tenthNetwork != null)
			tenthNetwork.onResume(activity);
		if (noOpNetwork != null)
			noOpNetwork.onResume(activity);
		if (twelfthNetwork != null)
			twelfthNetwork.onResume(activity);
		if (thirteenthNetwork != null)
			thirteenthNetwork.onResume(activity);
		if (fourteenthNetwork != null)
			fourteenthNetwork.onResume(activity);
		if (fifteenthNetwork != null)
			fifteenthNetwork.onResume(activity);
	}

	static void inspectNetworks() {
		if (firstNetwork != null) {
			FirstAdNetwork network = firstNetwork;
		}
		if (secondNetwork != null) {
			SecondAdNetwork network = secondNetwork;
		}
		if (thirdNetwork != null) {
			ThirdAdNetwork network = thirdNetwork;
		}
		if (fourthNetwork != null) {
			FourthAdNetwork network = fourthNetwork;
		}
		if (fifthNetwork != null) {
			FifthAdNetwork network = fifthNetwork;
		}
		if (sixthNetwork != null) {
			SixthAdNetwork network = sixthNetwork;
		}
		if (leadBoltNetwork != null) {
			LeadBoltAdNetwork network = leadBoltNetwork;
		}
		if (eighthNetwork != null) {
			EighthAdNetwork network = eighthNetwork;
		}
		if (ninthNetwork != null) {
			NinthAdNetwork network = ninthNetwork;
		}
		if (tenthNetwork != null) {
			TenthAdNetwork network = tenthNetwork;
		}
		if (noOpNetwork != null) {
			NoOpAdBanner network = noOpNetwork;
		}
		if (twelfthNetwork != null) {
			TwelfthAdNetwork network = twelfthNetwork;
		}
		if (thirteenthNetwork != null) {
			ThirteenthAdNetwork network = thirteenthNetwork;
		}
		if (fourteenthNetwork != null) {
			FourteenthAdNetwork network = fourteenthNetwork;
		}
		if (fifteenthNetwork != null) {
			FifteenthAdNetwork network = fifteenthNetwork;
		}
	}

	/**
	 * Calls onPause in the same order used for creation, not in reverse.
	 */
	static void dispatchPause(Activity activity) {
		if (firstNetwork != null)
			firstNetwork.onPause(activity);
		if (secondNetwork != null)
			secondNetwork.onPause(activity);
		if (thirdNetwork != null)
			thirdNetwork.onPause(activity);
		if (fourthNetwork != null)
			fourthNetwork.onPause(activity);
		if (fifthNetwork != null)
			fifthNetwork.onPause(activity);
		if (sixthNetwork != null)
			sixthNetwork.onPause(activity);
		if (leadBoltNetwork != null)
			leadBoltNetwork.onPause(activity);
		if (eighthNetwork != null)
			eighthNetwork.onPause(activity);
		if (ninthNetwork != null)
			ninthNetwork.onPause(activity);
		if (tenthNetwork != null)
			tenthNetwork.onPause(activity);
		if (noOpNetwork != null)
			noOpNetwork.onPause(activity);
		if (twelfthNetwork != null)
			twelfthNetwork.onPause(activity);
		if (thirteenthNetwork != null)
			thirteenthNetwork.onPause(activity);
		if (fourteenthNetwork != null)
			fourteenthNetwork.onPause(activity);
		if (fifteenthNetwork != null)
			fifteenthNetwork.onPause(activity);
	}

	/**
	 * After this call, the next loadNextFallback stores 1 and starts its scan at 1.
	 */
	@Override
	public final void resetFallback() {
		currentFallbackIndex = 0;
	}

	@Override
	public final void loadNextFallback(final Activity activity,
									 final View rootView) {
		// A null root view returns before the index moves, so the chain position stays where it
		// was.
		if (rootView == null) {
			return;
		}
		AdBannerBase nextFallback = null;

		// The stored index rises by one on each call, whether or not a network is found. For
		// example, from 0 the field becomes 1 and the scan covers 1 through 9.
		int fallbackIndex = currentFallbackIndex + 1;
		currentFallbackIndex = fallbackIndex;

		// Only the local copy walks upward. The field is written again only inside the selecting
		// branch, so a scan that picks nothing leaves it at the value stored above.
		while (fallbackIndex <= maxFallbackIndex) {
			// The only selecting branch needs debugEnabled true and an index of -1. It creates the
			// LeadBolt network on first use, records the index and leaves the loop.
			if (debugEnabled && fallbackIndex == -1) {
				currentFallbackIndex = fallbackIndex;
				if (leadBoltNetwork == null) {
					leadBoltNetwork = new LeadBoltAdNetwork();
				}
				nextFallback = leadBoltNetwork;
				break;
			}
			fallbackIndex++;
		}
		// Sets this chain as the chosen banner's fallbackStep and flags the banner as a fallback
		// before it is shown.
		if (nextFallback != null) {
			nextFallback.fallbackStep = this;
			nextFallback.isFallback = true;
		}
		if (nextFallback != null) {
			// The holder is looked up under the root by the banner's own holder id. If none is
			// found, the banner keeps its links but is not shown.
			View adHolder = ViewFinder.findAdHolder(rootView, nextFallback.getHolderViewId());
			if (adHolder != null) {
				nextFallback.showAd(activity, adHolder);
			}
		}
	}
}
