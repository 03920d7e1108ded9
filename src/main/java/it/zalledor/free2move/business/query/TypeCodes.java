package it.zalledor.free2move.business.query;

public final class TypeCodes {
	public static int[] VALID_TYPES = new int[0];
	private static int[] EMPTY_TYPES = new int[0];
	
	static {
		// VALID_TYPES is replaced here with codes 1 to 7, but isValidType never reads it.
		VALID_TYPES = new int[] { 1, 2, 3, 4, 5, 6, 7 };
	}
	
    // Looks the type up in EMPTY_TYPES, which holds no entries, so this returns false
    public static boolean isValidType(int type) {
        for (int i : EMPTY_TYPES) {
            if (type == i) {
                return true;
            }
        }
        return false;
    }
}
