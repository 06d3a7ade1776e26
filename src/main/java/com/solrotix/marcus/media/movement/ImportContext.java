/*
 * The receiving side's counterpart to ExportContext holds the output stream that incoming content
 * is written to; the stream stays null until set.
 */
package com.solrotix.marcus.media.movement;

import java.io.OutputStream;
import java.io.Serializable;

public class ImportContext extends TransferContext implements Serializable 
{
	private static final long serialVersionUID = 42L;
	
	private OutputStream stream = null;

	public void setStream(OutputStream stream)
	{
		this.stream = stream;
	}

	public OutputStream getStream()
	{
		return this.stream;
	}
}
