package com.solrotix.marcus.locator;

import java.beans.PropertyEditorSupport;

import javax.management.ObjectName;

/**
 * Property editor support for marshalling between a {@link com.solrotix.marcus.locator.ResourceName} and a {@link String}.
 */
public class ResourceNameEditor extends PropertyEditorSupport
{
	/** The resource name value. */
	protected ResourceName value;

	/**
	 * Accepts a ResourceName, an ObjectName or a String; any other type, and null, throws
	 * IllegalArgumentException.
	 */
	@Override
	public void setValue(final Object value)
	{
		// Is the value a ResourceName type
		if(value instanceof ResourceName)
		{
			this.value = (ResourceName)value;
			
		}
		// Is the value a ObjectName type
		else if(value instanceof ObjectName)
		{
			try
			{
				this.value = new ResourceName((ObjectName)value);
			}
			catch (final MalformedResourceNameException e)
			{
				// Checked name errors become IllegalArgumentException, as the PropertyEditor
				// contract expects.
				throw new IllegalArgumentException(e.getMessage(),e);  
			}
			
		}
		// Is the value a String
		else if(value instanceof String)
		{
			// Set the text
			setAsText((String)value);
			
		}
		// Unsupported type!
		else
		{
			throw new IllegalArgumentException("Cannot set ResourceName from \""+(value != null ? value.getClass() :value)+"\"!");
		}

	}
	
	@Override
	public Object getValue()
	{
		return this.value;
	}
	
	@Override
	public String getAsText()
	{
		return this.value == null ? null : this.value.toString();
	}

	@Override
	public void setAsText(final String text) throws IllegalArgumentException
	{
		// Null or empty text clears the value instead of throwing.
		if(text != null && text.length() > 0)
		{
			try
			{
				this.value = new ResourceName(text);
			}
			catch (final MalformedResourceNameException e)
			{
				throw new IllegalArgumentException(e.getMessage(),e);  
			}			
		}
		else
		{
			this.value=null;
		}
		
	}
	
}
