/*
 * Declares no members of its own, so it carries only what AppState defines.
 */
package it.zalledor.free2move.business;

public final class SimplePoi extends AppState {

}
