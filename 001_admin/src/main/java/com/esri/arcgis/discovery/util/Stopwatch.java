package com.esri.arcgis.discovery.util;

/**
 * Measures elapsed wall-clock time in milliseconds.
 */
public class Stopwatch {

	private long start;
	private long stop;

	public void startMillis() {
		start = System.currentTimeMillis();
		// A stop of 0 marks the watch as running.
		stop = 0;
	}

	public void stopMillis() {
		stop = System.currentTimeMillis();
	}

	/** Milliseconds from start to stop (or to now while running). */
	public long elapsedTime() {
		// Wall-clock time, so a clock change during a measurement shifts the result.
		return (stop == 0 ? System.currentTimeMillis() : stop) - start;
	}
}
