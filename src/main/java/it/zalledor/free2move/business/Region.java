/*
 * A geographic region parsed from a JSON object: id, name, bounding box, location point and a list
 * of named data sources, each with a URL and optional key/value parameters. Lookups scan the lists
 * in order and return the first match by name or key, or null if there is none. Regions compare
 * equal by id alone, and sources by name alone.
 */
package it.zalledor.free2move.business;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Region {

	public int id;
	public String name;
	public LatLng location;
	public LatLngBounds bounds;
	/**
	 * Metres by which the map widens its visible area when it searches; the registry gives none,
	 * so it is 0.
	 */
	public int radius;

	public ArrayList<Source> sources = new ArrayList<Source>();

	/**
	 * Leaves name, location and bounds null and sources empty, giving an id-only value that equals
	 * can still compare.
	 */
	public Region(int id) {
		this.id = id;
	}

	public Region(JSONObject json) throws JSONException {
		parse(json);
	}

	/**
	 * A missing required key throws JSONException and leaves any fields set before it in place.
	 * "ss" is required, so a region without sources still needs an empty array.
	 */
	private void parse(JSONObject json) throws JSONException {
		id = json.getInt("id");
		name = json.getString("n");

		// The corners come from "lllat"/"lllng" for south-west and "urlat"/"urlng" for north-east,
		// the order LatLngBounds takes.
		LatLng ll = new LatLng(json.getDouble("lllat"), json.getDouble("lllng"));

		LatLng ur = new LatLng(json.getDouble("urlat"), json.getDouble("urlng"));

		bounds = new LatLngBounds(ll, ur);

		location = new LatLng(json.getDouble("lulat"),
				json.getDouble("lulng"));

		JSONArray jSources = json.getJSONArray("ss");
		for (int i = 0; i < jSources.length(); i++) {
			JSONObject jSource = jSources.getJSONObject(i);
			sources.add(new Source(jSource));
		}
	}

	public final Source getService(String key) {
		for (Source s : sources) {
			if (s.name.equals(key)) {
				return s;
			}
		}

		return null;
	}

	@Override
	public final boolean equals(Object other) {
		return other != null && this.id == ((Region) other).id;
	}

	public static final class Source {
		String name;
		public String url;
		public ArrayList<SourceParam> params;

		public Source(String name) {
			this.name = name;
		}

		public Source(JSONObject json) throws JSONException {
			this.name = json.getString("sn");
			this.url = json.getString("url");

			// SourceParam is an inner class of Source, so this instance exists only to call
			// parseList.
			SourceParam sp = new SourceParam();
			// params is null when "pp" is absent; findParam then returns null.
			this.params = sp.parseList(json.optJSONArray("pp"));
		}

		public final SourceParam findParam(String key) {
			if (params == null)
				return null;
			for (SourceParam param : params) {
				if (param.key.equals(key))
					return param;
			}

			return null;
		}

		@Override
		public final boolean equals(Object other) {
			return this.name.equals(((Source) other).name);
		}

		/**
		 * Inner class for params
		 */
		public final class SourceParam {
			public String key;
			public String value;

			public SourceParam() {

			}

			private SourceParam(JSONObject json) throws JSONException {
				this.key = json.getString("k");
				this.value = json.getString("v");
			}

			public final ArrayList<SourceParam> parseList(JSONArray json)
					throws JSONException {
				ArrayList<SourceParam> list = null;
				if (json != null) {
					list = new ArrayList<SourceParam>();
					for (int i = 0; i < json.length(); i++) {
						JSONObject jParam = json.getJSONObject(i);
						list.add(new SourceParam(jParam));
					}
				}
				return list;
			}
		}
	}
}
