/*
 * Checked exception thrown by the metadata handlers, which often carries the underlying I/O,
 * parsing or delete failure as its cause.
 */
package com.solrotix.marcus.media.metadata;

public class MetadataException extends Exception {

	private static final long serialVersionUID = 200803141318L;
	public MetadataException() {super();}
	public MetadataException(String message) {super(message);}
	public MetadataException(Throwable cause) {super(cause);}
	public MetadataException(String message, Throwable cause) {super(message, cause);}

}
