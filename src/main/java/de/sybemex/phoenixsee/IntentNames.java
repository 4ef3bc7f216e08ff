/*
 * Holds intent string keys, each prefixed with one shared package string.
 */
package de.sybemex.phoenixsee;

public final class IntentNames {
	
	private static final String PACKAGE = "de.sybemex.immodo";
	
	public static final String INTENT_FORCE_UPDATE = PACKAGE + ".update";
	
	public static final String INTENT_GALLERY_ID = PACKAGE + ".gallery_id";
	
	/**
	 * Throwing here stops instantiation, even through reflection.
	 */
	private IntentNames() {
		throw new AssertionError();
	}
}
