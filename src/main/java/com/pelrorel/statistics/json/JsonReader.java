package com.pelrorel.statistics.json;

import java.io.Reader;

/** Reads the event cache file; Gson's stream reader. */
public class JsonReader extends com.google.gson.stream.JsonReader {
	/**
	 * Adds nothing to Gson's reader; it only gives it this package's name.
	 */
	public JsonReader(Reader in) {
		super(in);
	}
}
