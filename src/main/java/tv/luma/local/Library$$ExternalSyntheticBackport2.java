/*
 * Declares an empty public final class in tv.luma.local with no members.
 */
package tv.luma.local;

public final class Library$$ExternalSyntheticBackport2 {}
