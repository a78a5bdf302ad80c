/*
 * Holds one lesson's fields; the lesson list screen fills ident, name, description, is_base and
 * level from the database.
 */
package com.brimevik.tricks;

public class Item {
	public int id;
	public int ident;
	public String name;
	public String description;
	public int is_paid;
	public String icon;
	public int sort_order;
	public int category_ident;
	public int progress = 0;
	public int progressMax = 0;
	public int progressCurrent = 0;
	public boolean is_loaded = false;
	public int is_active = 1;
	public int is_favorite = 0;
	public String level;
	public String image;
	/**
	 * 1 makes the list draw this lesson's icon from bundled drawables; any other value loads a
	 * cached JPEG from storage.
	 */
	public int is_base = 0;
	public int steps_count;
	public String slug;
	public String short_description;
	public String alternative_names;
}
