package uk.co.privevel.pdv.model.helper;

/**
 * The profiles could not be loaded or changed in the local database
 * 
 */
public class DataCacheInitializationException extends RuntimeException {

	/**
	 * @param cause
	 */
	public DataCacheInitializationException(Throwable cause) {
		super(cause);
	}
}
