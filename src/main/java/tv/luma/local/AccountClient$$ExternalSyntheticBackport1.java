/*
 * Declares an empty final class with no fields or methods.
 */
package tv.luma.local;

public final class AccountClient$$ExternalSyntheticBackport1 {
}
