package com.solrotix.marcus.db;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base of the objects stored in a database under a UUID. An object without an id gets a new
 * UUID when it is first stored. Two objects are equal when they have the same id.
 */
@MappedSuperclass
@XmlAccessorType(XmlAccessType.NONE)
public abstract class UUIDDatabaseObject implements Serializable, Cloneable
{
	private static final long serialVersionUID = 200803101002L;

	@Id
	@Column(name = "id", length = 36)
	@XmlAttribute(name = "id")
	private String id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created")
	@XmlAttribute(name = "created")
	private Date created;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modified")
	@XmlAttribute(name = "modified")
	private Date modified;

	protected UUIDDatabaseObject()
	{
	}

	protected UUIDDatabaseObject(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public Date getModified()
	{
		return modified;
	}

	public void setModified(Date modified)
	{
		this.modified = modified;
	}

	/** Gives a new object its id and dates before it is first stored. */
	@PrePersist
	protected void onInsert()
	{
		if (id == null)
		{
			id = UUID.randomUUID().toString();
		}
		if (created == null)
		{
			created = new Date();
		}
		modified = created;
	}

	@PreUpdate
	protected void onUpdate()
	{
		modified = new Date();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		return id != null && o instanceof UUIDDatabaseObject && id.equals(((UUIDDatabaseObject) o).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
