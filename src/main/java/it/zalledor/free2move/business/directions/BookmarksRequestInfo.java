/*
 * Pairs a saved trip's request data with its bookmark key and display name; the start date is
 * stamped with the moment of construction.
 */
package it.zalledor.free2move.business.directions;

import java.util.Date;

public class BookmarksRequestInfo extends RequestInfo {

    public BookmarksRequestInfo(JourneyLocation origin, JourneyLocation destination, int modalityType, String bookmarkId, String displayName) {
        super(origin,destination, modalityType, new Date());
        this.bookmarkId = bookmarkId;
        this.displayName = displayName;
    }

    public String bookmarkId;
    public String displayName;
}
