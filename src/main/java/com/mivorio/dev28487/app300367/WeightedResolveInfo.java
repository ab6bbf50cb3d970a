/*
 * Pairs a ResolveInfo with a float weight. compareTo orders entries by weight, highest first.
 * Equality and the hash code use only the weight, so two different ResolveInfo entries with equal
 * weights count as equal.
 */
package com.mivorio.dev28487.app300367;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {
	final ResolveInfoRanker owner;
	public final ResolveInfo resolveInfo;
	public float weight;

	/**
	 * The weight starts at 0.0f; it is a public field that callers set directly.
	 */
	public WeightedResolveInfo(ResolveInfoRanker _owner, ResolveInfo _resolveInfo) {
		owner = _owner;
		resolveInfo = _resolveInfo;
	}

	public final int compareTo(Object another) {
		WeightedResolveInfo other = (WeightedResolveInfo) another;
		// Subtracting raw float bits gives descending order for non-negative weights. For example,
		// with this at 1.0 and other at 2.0, 0x40000000 minus 0x3F800000 is positive, so 1.0 sorts
		// after 2.0.
		return Float.floatToIntBits(other.weight) - Float.floatToIntBits(weight);
	}

	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WeightedResolveInfo other = (WeightedResolveInfo) obj;
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight))
			return false;
		return true;
	}

	public final int hashCode() {
		// Only the weight's bits feed the hash, which keeps it consistent with equals.
		return 31 + Float.floatToIntBits(weight);
	}

	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(resolveInfo.toString());
		// new BigDecimal(float) prints the exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		builder.append("; weight:").append(new BigDecimal(weight));
		builder.append("]");
		return builder.toString();
	}
}
