package com.mivorio.dev28487.app300367;

/**
 * Owner of the WeightedResolveInfo entries it ranks. No file calls a member of it.
 */
public final class ResolveInfoRanker {
}
