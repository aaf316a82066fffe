/*
 * Declares an empty final class with no fields or methods.
 */
package de.talmera.tvx.web;

public final class TVXHostController$$ExternalSyntheticApiModelOutline0 {
}
