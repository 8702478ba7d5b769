package data;

/**
 * A record whose values can be looked up by database column name.
 */
public interface Attributed {
	/**
	 * @return the value of the named column, or null for an unknown name
	 */
	Object getField(String name);
}
