package de.alrovik.benthaus;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
