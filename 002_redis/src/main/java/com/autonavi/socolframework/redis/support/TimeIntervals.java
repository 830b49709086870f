/*
 * Fixed durations, where each Millisecond value equals the Second value of the same name times
 * 1000.
 */
package com.autonavi.socolframework.redis.support;

public interface TimeIntervals {

	interface Millisecond {
		int ONE_MINUT = 60000;
		int HALF_HOUR = 1800000;
		int ONE_HOUR = 3600000;
		int ONE_DAY = 86400000;
	}

	interface Second {
		int ONE_MINUT = 60;
		int TEN_MINUT = 600;
		int HALF_HOUR = 1800;
		int ONE_HOUR = 3600;
		int ONE_DAY = 86400;
	}
}
