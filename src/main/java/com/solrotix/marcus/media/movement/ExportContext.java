/*
 * Carries the input stream of exported content on top of the shared transfer context state; the
 * stream stays null until set.
 */
package com.solrotix.marcus.media.movement;

import java.io.InputStream;
import java.io.Serializable;

public class ExportContext extends TransferContext implements Serializable 
{
	private static final long serialVersionUID = 42L;
	
	private InputStream stream = null;

	public InputStream getStream()
	{
		return this.stream;
	}

	public void setStream(InputStream stream)
	{
		this.stream = stream;
	}
}
