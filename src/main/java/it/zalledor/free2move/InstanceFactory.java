package it.zalledor.free2move;

/**
 * Incaricata di istanziare la classe {@link it.zalledor.free2move.QosFeedbackDialog}
 * in modo tale da rendere predisposto ed estendibile il crearla nelle
 * applicazioni.
 */
public class InstanceFactory extends QosFeedbackDialog {
	/**
	 * Returns a new dialog each call; no instance is kept.
	 */
	public static InstanceFactory create() {
		return new InstanceFactory();
	}
}
