/*
 * Subtype of BoundsListener that adds no methods of its own.
 */
package it.zalledor.free2move.business;

public interface ExtendedBoundsListener extends BoundsListener {
}
