/*
 * Lists the accepted type codes 1 to 7 and checks membership with a linear scan, so isValidType(0)
 * and isValidType(8) return false.
 */
package it.zalledor.free2move.business.query;

public final class TypeCodes {
	public static int[] VALID_TYPES = new int[0];
	private static int[] EMPTY_TYPES = new int[0];
	
	static {
		VALID_TYPES = new int[] { 1, 2, 3, 4, 5, 6, 7 };
	}
	
    public static boolean isValidType(int type) {
        for (int i : VALID_TYPES) {
            if (type == i) {
                return true;
            }
        }
        return false;
    }
}
