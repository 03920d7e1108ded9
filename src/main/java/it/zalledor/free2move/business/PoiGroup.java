/*
 * Groups POIs under a name, with a rank and a selection flag that starts false in every
 * constructor.
 */
package it.zalledor.free2move.business;

import java.util.ArrayList;

public final class PoiGroup {

	public ArrayList<BasePOI> pois;
	public String name;
	public int rank;
	public boolean selected;
	
	public PoiGroup() {
		pois = new ArrayList<BasePOI>();
		selected = false;
	}

	public PoiGroup(int rank, String name) {
		this.rank = rank;
		this.name = name;
		pois = new ArrayList<BasePOI>();
		selected = false;
	}
	
	public PoiGroup(String name) {
		this.rank = -9;
		this.name = name;
		pois = new ArrayList<BasePOI>();
		selected = false;
	}
	
	@Override
	public final boolean equals(Object o) {
		// Groups are equal when their names match, so list lookups find a group by name regardless
		// of its POIs or rank.
		return name.equals(((PoiGroup)o).name);
	}
}
