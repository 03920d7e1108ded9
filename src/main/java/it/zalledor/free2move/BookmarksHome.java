/*
 * An activity that adds nothing to MapActivity; all its behaviour comes from that parent.
 */
package it.zalledor.free2move;

public class BookmarksHome extends MapActivity {

}
