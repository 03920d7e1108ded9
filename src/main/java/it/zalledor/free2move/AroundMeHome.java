/*
 * An activity that adds nothing to BaseMainActivity; all its behaviour comes from that parent.
 */
package it.zalledor.free2move;

public class AroundMeHome extends BaseMainActivity {	

}
