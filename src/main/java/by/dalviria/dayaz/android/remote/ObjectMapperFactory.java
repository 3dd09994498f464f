/*
 * Static factory for the Jackson ObjectMapper; the private constructor keeps the class from being
 * instantiated.
 */
package by.dalviria.dayaz.android.remote;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Creates the Jackson mapper of the news facade. It is a plain mapper with Jackson's defaults, so
 * an unknown JSON key fails the read.
 */
public final class ObjectMapperFactory {

	private ObjectMapperFactory() {
	}

	/**
	 * Each call builds a new mapper, so callers never share mapper state.
	 */
	public static ObjectMapper createObjectMapper() {
		return new ObjectMapper();
	}
}
