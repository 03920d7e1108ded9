/*
 * Subtype of BaseBoundsListener that adds no methods of its own.
 */
package it.zalledor.free2move.business;

public interface RefreshBoundsListener extends BaseBoundsListener
{
}
