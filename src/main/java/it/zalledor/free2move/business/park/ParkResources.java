/*
 * Static lookups that turn numeric park codes into Android resource ids. typeStringRes picks a
 * label and pushpinDrawableRes picks a map marker. Both compare the code for exact equality, so a
 * value with several bits set, such as 3, matches no case and falls back to the default resource.
 */
package it.zalledor.free2move.business.park;

import it.zalledor.freetomove.tiemme.R;

// Maps park type codes to labels, and type plus status codes (1 free, 2 almost full, 4 full) to map pins
public final class ParkResources {

    /**
     * 0 maps to its own "unknown" label, while any unlisted code, such as 1024 or 4096, keeps the
     * "undefined" default. For example, 2048 gives park__type_interchange.
     */
    public static int typeStringRes(int parkCode) {
        int stringId = R.string.park__type_undefined;
        switch (parkCode) {
            case 0:
                stringId = R.string.park__type_unknown;
                break;
            case 2:
                stringId = R.string.park__type_multi_storey;
                break;
            case 1:
                stringId = R.string.park__type_open_space;
                break;
            case 8:
                stringId = R.string.park__type_covered;
                break;
            case 4:
                stringId = R.string.park__type_underground;
                break;
            case 16:
                stringId = R.string.park__type_nested;
                break;
            case 32:
                stringId = R.string.park__type_field;
                break;
            case 64:
                stringId = R.string.park__type_road_side;
                break;
            case 256:
                stringId = R.string.park__type_drop_off_mechanical;
                break;
            case 8192:
                stringId = R.string.park__type_tourist_bus;
                break;
            case 128:
                stringId = R.string.park__type_drop_off_with_valet;
                break;
            case 2048:
                stringId = R.string.park__type_interchange;
                break;
            case 512:
                stringId = R.string.park__type_highway;
                break;
            default:
                break;
        }

        return stringId;
    }

    /**
     * The type chooses a marker family, and the status then chooses a variant within that family.
     * A status outside 1, 2 and 4, such as the 0 that Park.readFromJson uses when "st" is missing,
     * keeps the family's base pin. For example, (8, 2) gives park_covered_almost_full_pushpin and
     * (32, 0) gives park_field_pushpin.
     */
    public static int pushpinDrawableRes(int parkCode, int status) {
        int drawableId = R.drawable.park_pushpin;

        // Only field (32), interchange (2048), covered (8) and tourist bus (8192) have their own
        // marker families.
        switch (parkCode) {
            case 32:
                drawableId = R.drawable.park_field_pushpin;
                switch (status) {
                    case 1:
                        drawableId = R.drawable.park_field_free_pushpin;
                        break;
                    case 2:
                        drawableId = R.drawable.park_field_almost_full_pushpin;
                        break;
                    case 4:
                        drawableId = R.drawable.park_field_full_pushpin;
                        break;
                }
                break;
            case 2048:
                drawableId = R.drawable.park_interchange_pushpin;
                switch (status) {
                    case 1:
                        drawableId = R.drawable.park_interchange_free_pushpin;
                        break;
                    case 2:
                        drawableId = R.drawable.park_interchange_almost_full_pushpin;
                        break;
                    case 4:
                        drawableId = R.drawable.park_interchange_full_pushpin;
                        break;
                }
                break;
            case 8:
                drawableId = R.drawable.park_covered_pushpin;
                switch (status) {
                    case 1:
                        drawableId = R.drawable.park_covered_free_pushpin;
                        break;
                    case 2:
                        drawableId = R.drawable.park_covered_almost_full_pushpin;
                        break;
                    case 4:
                        drawableId = R.drawable.park_covered_full_pushpin;
                        break;
                }
                break;
            case 8192:
                drawableId = R.drawable.park_tourist_bus_pushpin;
                switch (status) {
                    case 1:
                        drawableId = R.drawable.park_tourist_bus_free_pushpin;
                        break;
                    case 2:
                        drawableId = R.drawable.park_tourist_bus_almost_full_pushpin;
                        break;
                    case 4:
                        drawableId = R.drawable.park_tourist_bus_full_pushpin;
                        break;
                }
                break;
            // Every other type, including 4 (underground), uses the generic family; for example
            // (4, 4) gives park_full_pushpin.
            default:
                switch (status) {
                    case 1:
                        drawableId = R.drawable.park_free_pushpin;
                        break;
                    case 2:
                        drawableId = R.drawable.park_almost_full_pushpin;
                        break;
                    case 4:
                        drawableId = R.drawable.park_full_pushpin;
                        break;
                }
                break;
        }

        return drawableId;
    }
}
