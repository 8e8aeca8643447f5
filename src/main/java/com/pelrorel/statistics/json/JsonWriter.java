package com.pelrorel.statistics.json;

import java.io.Writer;

/** Writes the event cache file and the report body; Gson's stream writer. */
public class JsonWriter extends com.google.gson.stream.JsonWriter {
	/**
	 * Adds nothing to Gson's writer; it only gives it this package's name.
	 */
	public JsonWriter(Writer out) {
		super(out);
	}
}
